/*
 * Serves as a base IReport that passes every reporting call to one Reporters instance created in
 * the constructor. Concrete reporters are registered through addReport. The Activity lifecycle,
 * account, payment, role-data and custom-event hooks then forward their arguments unchanged to the
 * matching Reporters method. The three launcher hooks at the end are the exception: they are empty
 * here and never reach Reporters.
 */
package com.eltator.logreport.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.eltator.game.sdk.TWPayParams;
import com.eltator.game.sdk.TWUserExtraData;
import com.eltator.logreport.IReport;

import org.json.JSONObject;

public abstract class AbstractReportSDK implements IReport {

    /**
     * Shared target of every forwarding method below; it is private and assigned only in the
     * constructor, so subclasses cannot swap it.
     */
    private Reporters reporters;

    public AbstractReportSDK() {
        reporters = new Reporters();
    }

    /**
     * Passes the reporter to Reporters.setReport; how several registered reporters are kept is
     * decided there, not here.
     */
    public void addReport(IReport report) {
        if (reporters != null) {
            reporters.setReport(report);
        }
    }

    @Override
    public void initLogReport(Context activity) {
        if (reporters != null) {
            reporters.initLogReport(activity);
        }
    }

    @Override
    public void onCreateReport(Context activity, Bundle savedInstanceState) {
        if (reporters != null) {
            reporters.onCreateReport(activity, savedInstanceState);
        }
    }

    @Override
    public void onResumeReport() {
        if (reporters != null) {
            reporters.onResumeReport();
        }
    }

    @Override
    public void onPauseReport() {
        if (reporters != null) {
            reporters.onPauseReport();
        }
    }


    @Override
    public void onStopReport() {
        if (reporters != null) {
            reporters.onStopReport();
        }
    }

    @Override
    public void onRestartReport() {
        if (reporters != null) {
            reporters.onRestartReport();
        }
    }

    @Override
    public void onConfigurationChangedReport(Configuration newConfig) {
        if (reporters != null) {
            reporters.onConfigurationChangedReport(newConfig);
        }
    }

    @Override
    public void onSaveInstanceStateReport(Bundle outState) {
        if (reporters != null) {
            reporters.onSaveInstanceStateReport(outState);
        }
    }

    @Override
    public void onNewIntentReport(Intent intent) {
        if (reporters != null) {
            reporters.onNewIntentReport(intent);
        }
    }

    @Override
    public void onActivityResultReport(int requestCode, int resultCode, Intent data) {
        if (reporters != null) {
            reporters.onActivityResultReport(requestCode, resultCode, data);
        }
    }

    /**
     * The permission and grant arrays are forwarded as the same array references, without copying
     * or checking their lengths.
     */
    @Override
    public void onRequestPermissionsResultReport(int
                                                         requestCode, String[] permissions, int[] grantResults) {
        if (reporters != null) {
            reporters.onRequestPermissionsResultReport(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroyReport() {
        if (reporters != null) {
            reporters.onDestroyReport();
        }
    }

    @Override
    public void onRegisterReport(String playerName, String playerID) {
        if (reporters != null) {
            reporters.onRegisterReport(playerName, playerID);
        }
    }

    @Override
    public void onLoginResult(String playerName, String playerID) {
        if (reporters != null) {
            reporters.onLoginResult(playerName, playerID);
        }
    }

    @Override
    public void onRetainedReport(String playerName, String playerID) {
        if (reporters != null) {
            reporters.onRetainedReport(playerName, playerID);
        }
    }

    @Override
    public void onOrderReport(TWPayParams tWPayitem) {
        if (reporters != null) {
            reporters.onOrderReport(tWPayitem);
        }
    }

    @Override
    public void onPayReport(TWPayParams tWPayitem, String platformORDERID, boolean is_success) {
        if (reporters != null) {
            reporters.onPayReport(tWPayitem, platformORDERID, is_success);
        }
    }

    @Override
    public void onRegisterErrorReport(int code, String msg) {
        if (reporters != null) {
            reporters.onRegisterErrorReport(code, msg);
        }
    }

    @Override
    public void submitExtendData(Activity activity, TWUserExtraData data) {
        if (reporters != null) {
            reporters.submitExtendData(activity, data);
        }
    }

    @Override
    public void onLogoutResult() {
        if (reporters != null) {
            reporters.onLogoutResult();
        }
    }

    @Override
    public void onExitResult() {
        if (reporters != null) {
            reporters.onExitResult();
        }
    }

    @Override
    public void simulationReport() {
        if (reporters != null) {
            reporters.simulationReport();
        }
    }

    @Override
    public void onReport(String action, JSONObject paramsJsObj) {
        if (reporters != null) {
            reporters.onReport(action, paramsJsObj);
        }
    }

    @Override
    public void onIntervalReport(String action, JSONObject paramsJsObj) {
        if (reporters != null) {
            reporters.onIntervalReport(action, paramsJsObj);
        }
    }


    /**
     * The launcher create, new-intent and resume hooks do nothing and do not reach Reporters, so a
     * subclass must override them to report the launcher screen.
     */
    @Override
    public void onLauncherCreateReport(Activity activity) {

    }

    @Override
    public void onLauncherNewIntentReport(Intent intent) {

    }

    @Override
    public void onLauncherResumeReport(Activity activity) {

    }
}

/*
 * Collects optional reporter classes, loaded by name at construction, into one LogReportSDK, and
 * exposes a process-wide instance through getDefault. Every overridden IReport callback is passed
 * unchanged to that LogReportSDK, covering activity lifecycle, launcher, permission, register,
 * login, payment, extra-data and generic action events. Callers therefore use one object,
 * whichever reporters were found. The constructor adds its reporters before any event is
 * forwarded; getDefault builds the shared instance on its first call. Login failures take a
 * different path: onLoginErrorReport sends its own event through Boom rather than the SDK.
 */
package com.eltator.gamesdk.logreport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.hardy.boom.Boom;
import com.eltator.game.sdk.TWPayParams;
import com.eltator.game.sdk.TWUserExtraData;
import com.eltator.gamesdk.internal.annotation.Removal;

import org.json.JSONObject;

@Removal
public class LogReportUtils implements IReport {
    /**
     * Built once in the constructor and never reassigned; it receives each reporter that loads and
     * every forwarded call.
     */
    private final LogReportSDK reportSDK;
    /**
     * Created lazily by getDefault. An instance built with the public constructor is separate and
     * gets its own LogReportSDK and reporter set.
     */
    private static LogReportUtils defaultInstance;

    public LogReportUtils() {
        reportSDK = new LogReportSDK();
        // Fully qualified names are tried in array order, so a class that loads is added ahead of
        // the ones listed after it.
        String[] reporters = {
                "com.eltator.logreport.sdk.MediaChannel",
                "com.eltator.logreport.sdk.BusReporter"
        };
        // Reporters are optional; any that cannot be loaded are skipped.
        for (String reporter : reporters) {
            try {
                Class<?> mediaChannelReportResult = Class.forName(reporter);
                // newInstance needs an accessible no-argument constructor. The cast throws
                // ClassCastException for a class that is not an IReport. Both failures land in the
                // catch below, just as a missing class does.
                IReport report = (IReport) mediaChannelReportResult.newInstance();
                reportSDK.addReport(report);
            } catch (Exception e) {
            }
        }
    }

    public static LogReportUtils getDefault() {
        // The outer check skips the lock once the instance exists. The inner check, made under the
        // class lock, stops two threads that both saw null from each building an instance.
        if (defaultInstance == null) {
            synchronized (LogReportUtils.class) {
                if (defaultInstance == null) {
                    defaultInstance = new LogReportUtils();
                }
            }
        }
        return defaultInstance;
    }

    @Override
    public void onOrderReport(TWPayParams mPayParams) {
        if (reportSDK != null) {
            reportSDK.onOrderReport(mPayParams);
        }
    }

    @Override
    public void initLogReport(Context context) {
        if (reportSDK != null) {
            reportSDK.initLogReport(context);
        }
    }

    @Override
    public void onCreateReport(Context context, Bundle savedInstanceState) {
        // The log line is written before forwarding, so it appears whatever reporters were loaded.
        Log.i("eltator", "LogReportSDK onCreateReport");
        if (reportSDK != null) {
            reportSDK.onCreateReport(context, savedInstanceState);
        }
    }

    @Override
    public void onResumeReport() {
        if (reportSDK != null) {
            reportSDK.onResumeReport();
        }
    }

    @Override
    public void onPauseReport() {
        if (reportSDK != null) {
            reportSDK.onPauseReport();
        }
    }

    @Override
    public void onNewIntentReport(Intent intent) {
        if (reportSDK != null) {
            reportSDK.onNewIntentReport(intent);
        }
    }

    @Override
    public void onActivityResultReport(int requestCode, int resultCode, Intent data) {
        if (reportSDK != null) {
            reportSDK.onActivityResultReport(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStopReport() {
        if (reportSDK != null) {
            reportSDK.onStopReport();
        }
    }

    @Override
    public void onDestroyReport() {
        if (reportSDK != null) {
            reportSDK.onDestroyReport();
        }
    }

    @Override
    public void onRestartReport() {
        if (reportSDK != null) {
            reportSDK.onRestartReport();
        }
    }

    @Override
    public void onConfigurationChangedReport(Configuration newConfig) {
        if (reportSDK != null) {
            reportSDK.onConfigurationChangedReport(newConfig);
        }
    }

    @Override
    public void onSaveInstanceStateReport(Bundle outState) {
        if (reportSDK != null) {
            reportSDK.onSaveInstanceStateReport(outState);
        }
    }


    @Override
    public void onLauncherCreateReport(Activity activity) {
        if (reportSDK != null) {
            reportSDK.onLauncherCreateReport(activity);
        }
    }

    @Override
    public void onLauncherNewIntentReport(Intent newIntent) {
        if (reportSDK != null) {
            reportSDK.onLauncherNewIntentReport(newIntent);
        }
    }

    @Override
    public void onLauncherResumeReport(Activity activity) {
        if (reportSDK != null) {
            reportSDK.onLauncherResumeReport(activity);
        }
    }

    @Override
    public void onRequestPermissionsResultReport(int requestCode, String[] permissions, int[] grantResults) {
        if (reportSDK != null) {
            reportSDK.onRequestPermissionsResultReport(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onRegisterReport(String uname, String userid) {
        if (reportSDK != null) {
            reportSDK.onRegisterReport(uname, userid);
        }
    }

    @Override
    public void onRegisterErrorReport(int ret, String msg) {
        if (reportSDK != null) {
            reportSDK.onRegisterErrorReport(ret, msg);
        }
    }

    @Override
    public void onLoginResult(String uname, String userid) {
        if (reportSDK != null) {
            reportSDK.onLoginResult(uname, userid);
        }
    }

    @Override
    public void onRetainedReport(String uname, String userid) {
        if (reportSDK != null) {
            reportSDK.onRetainedReport(uname, userid);
        }
    }

    @Override
    public void onPayReport(TWPayParams twPayParams, String payChannel, boolean is_success) {
        // Success and failure go through this one call, told apart by is_success, with the payment
        // channel passed alongside the order parameters.
        if (reportSDK != null) {
            reportSDK.onPayReport(twPayParams, payChannel, is_success);
        }
    }

    public void doPayErrorReport(String msg, String url, String mParameters) {
        if (reportSDK != null) {
        }
    }

    public void onLoginErrorReport(int type, int ret, String msg, String url, String mParameters) {
        // Sends a login event with status false and a message that joins ret and msg with a comma.
        // For example, ret 1001 and msg timeout give the message 1001,timeout.
        Boom.create("login").status(false).message(ret + "," + msg).endEvent();
    }

    @Override
    public void submitExtendData(Activity activity, TWUserExtraData extraData) {
        if (reportSDK != null) {
            reportSDK.submitExtendData(activity, extraData);
        }
    }

    @Override
    public void onLogoutResult() {
        if (reportSDK != null) {
            reportSDK.onLogoutResult();
        }
    }

    @Override
    public void onExitResult() {
        if (reportSDK != null) {
            reportSDK.onExitResult();
        }
    }

    @Override
    public void simulationReport() {
        if (reportSDK != null) {
            reportSDK.simulationReport();
        }
    }

    @Override
    public void onRealNameSuccess() {
        if (reportSDK != null) {
            reportSDK.onRealNameSuccess();
        }
    }

    @Override
    public void onReport(String action, JSONObject paramsJsObj) {
        if (reportSDK != null) {
            reportSDK.onReport(action, paramsJsObj);
        }
    }

    @Override
    public void onIntervalReport(String action, JSONObject paramsJsObj) {
        if (reportSDK != null) {
            reportSDK.onIntervalReport(action, paramsJsObj);
        }
    }

    public void onIntervalReport(String action) {
        // Overload that forwards a null parameter object, so the handler receives the action with
        // null params.
        onIntervalReport(action, null);
    }

}

package com.eltator.gamesdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.eltator.game.sdk.TWPayParams;
import com.eltator.game.sdk.TWUserExtraData;
import com.eltator.game.sdk.TwSDKCallBack;
import com.eltator.game.sdk.verify.TwUser;
import com.eltator.gamesdk.net.status.TwBaseInfo;

/**
 * Stand-in for the game SDK, a sign-in and billing service. It keeps the app's callback and
 * answers through it. It signs in only the user that a test or the start hands it in
 * {@link #signedInUser}; pay answers unpaid unless a test sets {@link #paid}. Lifecycle calls are
 * accepted and do nothing.
 */
public class TwAPI {
    public static final int PAY_SUCCESS = 0;
    public static final int PAY_UNPAID = -1;
    private static TwAPI instance;

    public TwSDKCallBack callback;
    public TwUser signedInUser;
    public boolean paid = false;
    public TWPayParams lastPayParams;
    public TWUserExtraData lastExtraData;
    public String agreement = "";

    public static TwAPI getInstance() {
        if (instance == null) {
            instance = new TwAPI();
        }
        return instance;
    }

    public void initSDK(Activity activity, Bundle savedInstanceState, TwSDKCallBack callback) {
        this.callback = callback;
        TwBaseInfo.gContext = activity.getApplicationContext();
        Log.i("TwAPI", "initSDK");
        callback.onInitResult(0);
    }

    public void login(Activity activity) {
        Log.i("TwAPI", "login " + (signedInUser == null ? "no user" : signedInUser.getUserID()));
        if (signedInUser != null) {
            callback.onLoginResult(signedInUser);
        }
    }

    public void logout(Activity activity) {
        signedInUser = null;
        callback.onLogoutResult(0);
    }

    public void exit(Activity activity) {
        callback.onExitResult(true);
    }

    public void deleteAccount(Activity activity) {
        signedInUser = null;
        callback.onDeleteAccountResult(true);
    }

    public void pay(Activity activity, TWPayParams params) {
        lastPayParams = params;
        Log.i("TwAPI", "pay " + params.productId + " " + params.price + (paid ? " paid" : " unpaid"));
        callback.onPayResult(paid ? PAY_SUCCESS : PAY_UNPAID);
    }

    public void submitExtendData(Activity activity, TWUserExtraData data) {
        lastExtraData = data;
        Log.i("TwAPI", "submitExtendData type " + data.dataType);
    }

    public void showAgreementDialog() {
        Log.i("TwAPI", "showAgreementDialog");
    }

    public String getAgreement() {
        return agreement;
    }

    public void setScreenOrientation(int orientation) {
    }

    public void onLauncherCreate(Activity activity) {
    }

    public void onLauncherNewIntent(Intent intent) {
    }

    public void onLauncherResume(Activity activity) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

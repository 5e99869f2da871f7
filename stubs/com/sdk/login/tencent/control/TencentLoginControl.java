package com.sdk.login.tencent.control;

import android.util.Log;

/**
 * Stand-in for the sign-in service's WeChat login: it keeps and logs the login parameters it is
 * handed; no server is asked.
 */
public class TencentLoginControl {
    private static TencentLoginControl instance;
    public String lastLoginParam;

    public static TencentLoginControl getInstance() {
        if (instance == null) {
            instance = new TencentLoginControl();
        }
        return instance;
    }

    public void toGetWXOpenid(String loginParam) {
        lastLoginParam = loginParam;
        Log.i("TencentLogin", "toGetWXOpenid " + loginParam);
    }
}

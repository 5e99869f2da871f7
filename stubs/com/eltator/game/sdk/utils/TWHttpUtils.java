package com.eltator.game.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for the game SDK's helper: reads a string meta-data value of the application.
 */
public class TWHttpUtils {
    public static String getStringFromMateData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? "" : info.metaData.getString(key, "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

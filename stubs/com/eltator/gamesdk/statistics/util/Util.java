package com.eltator.gamesdk.statistics.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the game SDK's device id: the device's ANDROID_ID, or "" with no context.
 */
public class Util {
    public static String getDeviceParams(Context context) {
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}

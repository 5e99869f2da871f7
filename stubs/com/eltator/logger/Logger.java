package com.eltator.logger;

import android.util.Log;

/**
 * Stand-in for the SDK's logger, on android.util.Log.
 */
public class Logger {
    public static void i(String message) {
        Log.i("Logger", message);
    }
}

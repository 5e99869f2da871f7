/*
 * Wraps android.util.Log so every message of the app goes out under the single tag "Update". Only
 * the verbose level (log, debug) is gated by the debugEnabled switch, while info, warn and the
 * error family always write. The error-level variants differ only in name and in whether a
 * Throwable is attached, so callers may pick whichever fits.
 */
package my.alvinex.common.util;

import android.util.Log;

/**
 * Logs of the launcher and the update engine on android.util.Log under one tag. log and debug
 * write only while debugEnabled is set.
 */
public final class Logger {
    private static final String TAG = "Update";
    /**
     * Public and mutable, and read on every call, so changing it affects all later log and debug
     * calls at once.
     */
    public static boolean debugEnabled = true;

    public static void log(String message) {
        if (debugEnabled) {
            Log.d(TAG, message);
        }
    }

    public static void log(String message, Throwable t) {
        if (debugEnabled) {
            Log.d(TAG, message, t);
        }
    }

    public static void debug(String message) {
        // Goes through log, so the debugEnabled gate applies here too.
        log(message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void info(String message, Throwable t) {
        Log.i(TAG, message, t);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void logError(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void logFailure(String message) {
        Log.e(TAG, message);
    }

    public static void logException(String message) {
        Log.e(TAG, message);
    }

    public static void logException(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void logEvent(String event) {
        // Prefixes "event " so these lines can be told apart from plain info lines under the
        // shared tag.
        Log.i(TAG, "event " + event);
    }
}

/*
 * Static helpers with no state of their own. The path helpers read the context's folders,
 * compareVersion and its neighbours work on dotted strings, and sendProgress, sendResultCode and
 * checkVersionFailure build Messages for UpdateChecker, reading the failure parked in SharedFlag
 * and GlobalConfig.
 */
package my.alvinex.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import my.alvinex.common.config.GlobalConfig;
import my.alvinex.common.config.SharedFlag;
import my.alvinex.common.constant.StatusCodes;
import my.alvinex.common.update.UpdateChecker;

/**
 * App-wide helpers of the launcher: screen mode, paths, versions and the messages to the update
 * handler (1 progress, 100 error code).
 */
public final class AppUtils {

    public static void applyFullscreen(Activity activity) {
        // IMMERSIVE_STICKY lets a swipe show the bars for a moment, after which they hide again.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static String getVersionName(Context context) {
        try {
            // An unknown package gives "", which compareVersion treats as 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("应用版本号获取失败", e);
            return "";
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** Folder of VersionFile.json and WBVersion.txt. */
    public static String getVersionDir(Context context) {
        // App-specific external storage, removed together with the app on uninstall.
        return getExternalFilesPath(context) + "/version";
    }

    public static String getExternalFilesPath(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    /** The app's private data folder, with a trailing slash. */
    public static String getAppDirPath(Context context) {
        // The parent of getFilesDir, so it also holds the app's other private folders.
        return context.getFilesDir().getParent() + "/";
    }

    public static String getDataPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Compares dotted version numbers part by part: -1 when a is older, 0 when equal, 1 when
     * newer. Missing or non-numeric parts count as 0, so "" equals "0" and is older than "1.0".
     */
    public static int compareVersion(String a, String b) {
        // A null version has no parts and so equals "0".
        String[] left = a == null ? new String[0] : a.split("\\.");
        String[] right = b == null ? new String[0] : b.split("\\.");
        // The shorter version is padded with 0: "1.2" against "1.2.0" gives 0, while "1.10"
        // against "1.9" gives 1 because parts compare as numbers.
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? parsePart(left[i]) : 0;
            int r = i < right.length ? parsePart(right[i]) : 0;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parsePart(String part) {
        try {
            // Negative numbers parse as well; values beyond the int range and words such as "beta"
            // count as 0.
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The first three parts of a version: "1.2.3.4" gives "1.2.3". */
    public static String truncateVersion(String version) {
        String[] parts = version.split("\\.");
        // Versions with three parts or fewer come back unchanged: "1.2" stays "1.2".
        if (parts.length > 3) {
            return parts[0] + "." + parts[1] + "." + parts[2];
        }
        return version;
    }

    /** A version as compared with the server's: trimmed, and "" for none. */
    public static String formatVersion(String version) {
        return version == null ? "" : version.trim();
    }

    /** Address of the config file to fetch. */
    public static String resolveUrl(String url) {
        return url;
    }

    /**
     * Sends message 1 to the update handler: arg1 the step id, arg2 the percent, obj the text of
     * the string resource named stringName ("" for none).
     */
    public static void sendProgress(Context context, int id, long cur, long max, String stringName) {
        Message message = Message.obtain();
        message.what = 1;
        message.arg1 = id;
        // The percent is computed in long before the cast: 512 of 2048 gives 25, and a max of 0 or
        // less gives 0 instead of dividing by zero.
        message.arg2 = max <= 0 ? 0 : (int) (cur * 100 / max);
        // getIdentifier returns 0 for an unknown name, which becomes an empty text.
        int resId = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
        message.obj = resId == 0 ? "" : context.getString(resId);
        UpdateChecker.sendMessage(message);
    }

    /** Sends message 100 with the error code in arg1; the handler shows it on the error panel. */
    public static void sendResultCode(int code) {
        Message message = Message.obtain();
        message.what = 100;
        message.arg1 = code;
        UpdateChecker.sendMessage(message);
    }

    /**
     * Reports a version failure that came before the splash ended: the parked HTTP code as
     * 1001xxx, or a parse failure as 1002.
     */
    public static void checkVersionFailure() {
        if (SharedFlag.pendingErrorCode > 0) {
            // For example, HTTP code 404 is sent as 1001404.
            sendResultCode(1001 * 1000 + SharedFlag.pendingErrorCode);
        } else if (GlobalConfig.loadStatus == StatusCodes.LoadStatus.Versoin_Parse_Failed) {
            sendResultCode(1002);
        }
    }

    /** Clears a parked version failure before a retry. */
    public static void resetFailCount() {
        // Only the parked code is cleared; loadStatus still holds a parse failure.
        SharedFlag.pendingErrorCode = 0;
    }
}

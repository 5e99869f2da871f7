/*
 * Builds file-system paths inside the app's private directories. Context.getDir creates each base
 * directory when it is missing, so the paths returned point under existing folders.
 */
package my.alvinex.common.config;

import android.content.Context;

import my.alvinex.common.util.AppUtils;

public final class ResourcePaths {

    public static String getOriginalResourceDir(Context context) {
        return context.getDir("original_resource", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static String getOriginalBinDir(Context context) {
        // The trailing slash lets callers add a file name directly.
        return context.getDir("original_resource", Context.MODE_PRIVATE).getAbsolutePath() + "/assets/bin/";
    }

    public static String getDexPatchDir(Context context) {
        // getPath is used here and below, while the two methods above use getAbsolutePath.
        return context.getDir("dex_patch", Context.MODE_PRIVATE).getPath();
    }

    public static String getBaseCacheApkPath(Context context) {
        // The three methods below share one subfolder named after the package plus "-1". Example:
        // package a.b gives ".../a.b-1/baseCache.apk".
        return context.getDir("assest_patch", Context.MODE_PRIVATE).getPath() + "/" +
                AppUtils.getPackageName(context) + "-1/baseCache.apk";
    }

    public static String getBaseDownCacheApkPath(Context context) {
        return context.getDir("assest_patch", Context.MODE_PRIVATE).getPath() + "/" +
                AppUtils.getPackageName(context) + "-1/baseDownCache.apk";
    }

    public static String getPatchLibDir(Context context) {
        return context.getDir("assest_patch", Context.MODE_PRIVATE).getPath() + "/" +
                AppUtils.getPackageName(context) + "-1/lib";
    }

}

/*
 * installPatch adds the patch APK to the context's AssetManager through the hidden addAssetPath
 * method, reached by reflection.
 */
package my.alvinex.common.update.patch;

import android.content.Context;
import android.content.res.AssetManager;

import java.lang.reflect.Method;

import my.alvinex.common.util.Logger;

/**
 * Makes a downloaded assets patch APK a source of the app's assets, ahead of the installed APK.
 */
public final class PatchInstaller {

    /**
     * Nothing to clear: an AssetManager keeps the paths added to it for the life of the process,
     * and the patch file itself is the one about to be installed.
     */
    public static void clearPatch(Context context) {
    }

    public static void installPatch(Context context, String apkPath) throws Exception {
        Method addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
        addAssetPath.setAccessible(true);
        // addAssetPath returns a cookie for the added path, and 0 when it could not add it.
        int cookie = (Integer) addAssetPath.invoke(context.getAssets(), apkPath);
        if (cookie == 0) {
            // Thrown so the caller sees the failure; UpdateHandler logs it and launches without
            // the patch.
            throw new IllegalStateException("资源补丁加载失败 " + apkPath);
        }
        Logger.info("资源补丁已加载 " + apkPath);
    }
}

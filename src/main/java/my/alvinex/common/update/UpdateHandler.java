/*
 * Runs on the looper of the thread that creates it, since the implicit Handler() constructor binds
 * to that thread, and turns update-pipeline messages into UpdateCallback calls keyed by
 * Message.what: 1 carries progress (arg1 id, arg2 percent, obj text) and 100 an error (arg1 code).
 * Two codes are handled here instead of in the callback. 27 reruns UpdateChecker.checkUpdate. 18
 * finishes launching: it loads native libraries, applies an assets patch when the installed APK is
 * older than the local assets, saves the version, then opens the target screen. Codes 25 and 29
 * and unknown codes are dropped.
 */
package my.alvinex.common.update;

import android.os.Handler;
import android.os.Message;
import android.content.Context;

import java.io.File;

import my.alvinex.common.config.ResourcePaths;
import my.alvinex.common.event.EventReporter;
import my.alvinex.common.ui.ErrorOverlay;
import my.alvinex.common.update.callback.UpdateCallback;
import my.alvinex.common.update.patch.PatchInstaller;
import my.alvinex.common.update.manager.SoLibUpdateTask;
import my.alvinex.common.update.manager.SoftUpdateManager;
import my.alvinex.common.update.manager.engine.BaseUpdateTask;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.Logger;

public final class UpdateHandler extends Handler {
    final UpdateChecker checker;
    final UpdateCallback callback;

    public UpdateHandler(UpdateChecker updateChecker, UpdateCallback updateCallback) {
        this.checker = updateChecker;
        this.callback = updateCallback;
    }

    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                this.callback.onProgress(message.arg1, message.arg2, message.obj);
                return;
            case 2:
                this.callback.onVersionLoaded();
                return;
            case 3:
                this.callback.onVersionLoadError();
                return;
            case 12:
                this.callback.onReady();
                return;
            case 14:
                this.callback.onNecessaryResLoaded();
                return;
            case 15:
                this.callback.onNecessaryResLoadFailed();
                return;
            case 18:
                // 200 is the success result; any other value is shown as an error code on the
                // overlay and stops here, so the target screen is not opened.
                int loadResult = BaseUpdateTask.getTask(SoLibUpdateTask.class).loadSoLibrary();
                if (loadResult != 200) {
                    ErrorOverlay.getInstance().showError(loadResult, Integer.valueOf(loadResult));
                    return;
                }
                SoftUpdateManager task = BaseUpdateTask.getTask(SoftUpdateManager.class);
                // -1 means the installed versionName is older than the assets version in
                // UpdateBootstrap.versionStore, for example installed "1.0.3" against "1.0.5";
                // only then does the cached base APK become the assets patch.
                if (AppUtils.compareVersion(AppUtils.getVersionName(task.context), UpdateBootstrap.versionStore.assetsInfo.localVersion) == -1) {
                    String baseCacheApkPath = ResourcePaths.getBaseCacheApkPath(task.context);
                    // The patch path is <assest_patch dir>/<package>-1/base.apk in the app's
                    // private storage.
                    String patchApkPath = task.context.getDir("assest_patch", Context.MODE_PRIVATE).getPath() + "/" + AppUtils.getPackageName(task.context) + "-1/base.apk";
                    File cacheApk = new File(baseCacheApkPath);
                    if (cacheApk.exists()) {
                        File oldPatchApk = new File(patchApkPath);
                        // An older patch is deleted first so the rename has a free target; with no
                        // cached APK, a patch already at that path is used as it is.
                        if (oldPatchApk.exists()) {
                            oldPatchApk.delete();
                        }
                        cacheApk.renameTo(oldPatchApk);
                    }
                    File patchApk = new File(patchApkPath);
                    if (patchApk.exists()) {
                        // Patch failures are only logged; launching goes on without the patch.
                        try {
                            PatchInstaller.clearPatch(task.context);
                            PatchInstaller.installPatch(task.context, patchApk.getAbsolutePath());
                        } catch (Throwable th) {
                            Logger.error(th.getMessage());
                        }
                    }
                }
                // Reached on every path after a successful library load, whether or not a patch
                // was applied.
                UpdateBootstrap.versionStore.saveIfUpToDate();
                // Opens checker.targetClass and finishes the launcher when its context is an
                // Activity.
                EventReporter.report(this.checker.context, this.checker.targetClass);
                return;
            case 20:
                this.callback.onAssetsLoaded();
                return;
            case 21:
                this.callback.onAssetsLoadFailed();
                return;
            case 22:
                this.callback.onSourceApkUnzipped();
                return;
            case 23:
                this.callback.onSourceApkUnzipFailed();
                return;
            case 24:
                this.callback.onSoLoaded();
                return;
            case 25:
                return;
            case 26:
                this.callback.onDexLoaded();
                return;
            // Reruns the whole check, as the update tip's click asks.
            case 27:
                this.checker.checkUpdate();
                return;
            case 28:
                this.callback.onUpdateDone();
                return;
            case 29:
                return;
            case 30:
                this.callback.onShowUpdate();
                return;
            // obj is passed along with the code in arg1; AppUtils.sendResultCode leaves obj null.
            case 100:
                this.callback.onException(message);
                return;
            case 110:
                this.callback.onResourceDownloaded();
                return;
            default:
                return;
        }
    }
}

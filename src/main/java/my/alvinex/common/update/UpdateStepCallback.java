/*
 * Reacts to each pipeline step by setting GlobalConfig flags and loadStatus, then calls
 * checker.checkUpdate again so the checker can choose the next step from those flags. Failure
 * steps (version load error, necessary resources, source APK unzip, assets) set a status or only
 * log, and never call checkUpdate, so the pipeline stops there. onVersionLoaded wires the shared
 * ResourceUnzipTask, ApkUpdater and NecessaryResUpdater tasks to the checker's context and version
 * manager before it starts the necessary-resource update. onProgress decides which of several
 * concurrent progress ids the overlay shows.
 */
package my.alvinex.common.update;

import android.os.Message;
import android.view.View;

import my.alvinex.common.config.GlobalConfig;
import my.alvinex.common.constant.StatusCodes;
import my.alvinex.common.ui.ErrorOverlay;
import my.alvinex.common.update.callback.UpdateCallback;
import my.alvinex.common.update.manager.ApkUpdater;
import my.alvinex.common.update.manager.NecessaryResUpdater;
import my.alvinex.common.update.manager.ResourceUnzipTask;
import my.alvinex.common.update.manager.engine.BaseUpdateTask;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.Logger;

public final class UpdateStepCallback implements UpdateCallback {
    final UpdateChecker checker;

    public final void onException(Message message) {
        Logger.error("捕获到异常，错误码：" + message.arg1);
        // obj may be null, as it is from AppUtils.sendResultCode; showError receives it as given.
        ErrorOverlay.getInstance().showError(message.arg1, message.obj);
    }

    public UpdateStepCallback(UpdateChecker updateChecker) {
        this.checker = updateChecker;
    }

    public final void onVersionLoadError() {
        Logger.info("Version_Loaded_Error ");
    }

    /**
     * One id is shown at a time and others wait in pendingQueue. Example: id 5 at 40% is shown; id
     * 7 at 10% is queued but not drawn; id 5 at 100 is drawn and leaves the queue, and id 7
     * becomes the shown id, taking the bar on its next update.
     */
    public final void onProgress(int id, int progress, Object obj) {
        ErrorOverlay instance = ErrorOverlay.getInstance();
        // obj must not be null; AppUtils.sendProgress always sets a string.
        String text = obj.toString();
        // 100 is always drawn, even for an id not being shown, so a finished step always reaches
        // the bar.
        if (progress == 100) {
            instance.updateProgress(progress, text);
            if (instance.pendingQueue.contains(id)) {
                // Boxed so remove takes the value, not an index: remove with an int 7 would remove
                // the eighth entry instead.
                instance.pendingQueue.remove(Integer.valueOf(id));
                if (instance.pendingQueue.size() <= 0) {
                    instance.shownProgressId = -1;
                } else {
                    instance.shownProgressId = instance.pendingQueue.get(0);
                }
            }
        } else if (instance.shownProgressId == id) {
            instance.updateProgress(progress, text);
        } else if (!instance.pendingQueue.contains(id)) {
            instance.pendingQueue.add(id);
            // 0 or below, including the -1 set when the queue empties, means no id is shown.
            if (instance.shownProgressId <= 0) {
                instance.shownProgressId = id;
                instance.updateProgress(progress, text);
            }
        }
    }

    public final void onResourceDownloaded() {
        GlobalConfig.isHotUpdating = true;
        float updateSize = this.checker.versionManager.totalUpdateSize;
        // The negated test also catches NaN: a size of 0 or NaN becomes 0.01, while rawUpdateSize
        // keeps the real value.
        if (!(updateSize > 0.01f)) {
            updateSize = 0.01f;
        }
        GlobalConfig.updateSize = updateSize;
        GlobalConfig.rawUpdateSize = this.checker.versionManager.totalUpdateSize;
        // This method only sets isLargeUpdate, never clears it.
        if (GlobalConfig.updateSize > GlobalConfig.updateWindowSize) {
            GlobalConfig.isLargeUpdate = true;
        }
        this.checker.checkUpdate();
    }

    public final void onVersionLoaded() {
        GlobalConfig.loadStatus = StatusCodes.LoadStatus.Version_Load_Success;
        GlobalConfig.isVersionLoaded = true;
        // All three tasks are shared instances from BaseUpdateTask.getTask, so their fields must
        // be set before startUpdate, which runs last.
        ResourceUnzipTask task = BaseUpdateTask.getTask(ResourceUnzipTask.class);
        task.context = this.checker.context;
        task.versionManager = UpdateChecker.getInstance().versionManager;
        task.localVersion = task.versionManager.localConfig;
        task.serverConfig = task.versionManager.serverConfig;
        BaseUpdateTask.getTask(ApkUpdater.class).context = this.checker.context;
        NecessaryResUpdater resUpdater = BaseUpdateTask.getTask(NecessaryResUpdater.class);
        resUpdater.context = this.checker.context;
        resUpdater.versionManager = UpdateChecker.getInstance().versionManager;
        BaseUpdateTask.getTask(NecessaryResUpdater.class).startUpdate(false);
    }

    /**
     * A failure does not call checkUpdate, so the pipeline stops at this step.
     */
    public final void onNecessaryResLoadFailed() {
        GlobalConfig.loadStatus = StatusCodes.LoadStatus.NecessaryRes_Load_Failed;
    }

    public final void onUpdateDone() {
        GlobalConfig.isUpdateDone = true;
        this.checker.checkUpdate();
    }

    public final void onNecessaryResLoaded() {
        GlobalConfig.loadStatus = StatusCodes.LoadStatus.NecessaryRes_Load_Success;
        GlobalConfig.isNecessaryResLoaded = true;
        this.checker.checkUpdate();
    }

    public final void onReady() {
        GlobalConfig.isReady = true;
        ErrorOverlay instance = ErrorOverlay.getInstance();
        // INVISIBLE keeps the logo's space in the layout, unlike GONE.
        instance.loadingImageView.setVisibility(View.INVISIBLE);
        instance.loadingLayout.setVisibility(View.VISIBLE);
        instance.showSpinner();
        this.checker.checkUpdate();
        // Runs after checkUpdate: a version failure parked before this point, as an HTTP code or a
        // parse failure, is now sent as an error.
        AppUtils.checkVersionFailure();
    }

    public final void onSoLoaded() {
        GlobalConfig.isSoLoaded = true;
        GlobalConfig.loadStatus = StatusCodes.LoadStatus.so_Load_Success;
        this.checker.checkUpdate();
    }

    public final void onShowUpdate() {
        GlobalConfig.isShowUpdateWindow = true;
        this.checker.checkUpdate();
    }

    public final void onSourceApkUnzipFailed() {
        GlobalConfig.loadStatus = StatusCodes.LoadStatus.sourceAPK_Unzip_Failed;
    }

    public final void onDexLoaded() {
        GlobalConfig.loadStatus = StatusCodes.LoadStatus.dex_Load_Success;
        GlobalConfig.isDexLoaded = true;
        this.checker.checkUpdate();
    }

    public final void onAssetsLoaded() {
        GlobalConfig.loadStatus = StatusCodes.LoadStatus.androidAssest_Success;
        GlobalConfig.isAssetsLoaded = true;
        this.checker.checkUpdate();
    }

    public final void onAssetsLoadFailed() {
        GlobalConfig.loadStatus = StatusCodes.LoadStatus.androidAssest_failed;
    }

    public final void onSourceApkUnzipped() {
        GlobalConfig.loadStatus = StatusCodes.LoadStatus.sourceAPK_Unzip_Success;
        GlobalConfig.isSourceApkUnzipped = true;
        this.checker.checkUpdate();
    }
}

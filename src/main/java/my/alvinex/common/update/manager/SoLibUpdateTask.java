/*
 * Downloads native library patches into the patch lib directory and loads them through DexLoader.
 * loadSoLibrary acts once per instance. It loads the patch directory only when the app's version
 * name is older than the recorded libSoInfo version, and returns 200, or 5008 if loading throws.
 * startSoUpdate compares the recorded version with GlobalConfig.newLibVersion. It either sends
 * message 24 at once or starts a FileDownloader registered with ThreadCanceller. On completion the
 * shared versionStore is updated and 24 is sent; on failure loadStatus is set and a result code is
 * sent.
 */
package my.alvinex.common.update.manager;

import java.io.File;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;

import my.alvinex.common.config.GlobalConfig;
import my.alvinex.common.config.ResourcePaths;
import my.alvinex.common.constant.StatusCodes;
import my.alvinex.common.ui.ErrorOverlay;
import my.alvinex.common.update.UpdateBootstrap;
import my.alvinex.common.update.UpdateChecker;
import my.alvinex.common.update.loader.DexLoader;
import my.alvinex.common.update.manager.engine.BaseUpdateTask;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.Logger;
import my.alvinex.common.download.FileDownloadListener;
import my.alvinex.common.download.FileDownloader;
import my.alvinex.common.download.ThreadCanceller;

public class SoLibUpdateTask extends BaseUpdateTask {
    /**
     * 是否处理progress显示
     */
    public boolean showProgress = false;
    public String libUrl;
    /**
     * Set by the first loadSoLibrary call, so that every later call returns 200 without loading,
     * even if the first one returned 5008.
     */
    public boolean started=false;

    /**
     * 加载so包
     */
    public final int loadSoLibrary() {
        // 200 is returned both when loading succeeds and when no load is needed.
        int result = 200;
        if(started){
            return 200;
        }
        started=true;
        // Loads only when the installed app version is older than the recorded patch version; once
        // the app catches up, the patch directory is not loaded.
        if (AppUtils.compareVersion(AppUtils.getVersionName(context), UpdateBootstrap.versionStore.libSoInfo.localVersion) == -1) {
            Logger.info("" + ResourcePaths.getPatchLibDir(context));
            try {
                DexLoader.load(context, ResourcePaths.getPatchLibDir(context));
            } catch (Throwable t) {
                result = 5008;
                Logger.info("", t);
            }
        }
        return result;
    }


    /**
     * 下载好新的so包
     */
    private void downloadSoLib() {
        if (showProgress) {
            ErrorOverlay.getInstance().showProgressLayout();
        }
        String localPath = ResourcePaths.getPatchLibDir(context);
        File file = new File(localPath);
        // This 0-of-1 progress is sent even when showProgress is false; the later updates respect
        // the flag.
        AppUtils.sendProgress(context, 10, 0, 1, "soft_update_libso");
        FileDownloader downloadTask = new FileDownloader(libUrl, file, new FileDownloadListener() {

            @Override
            public void onComplete() {
                if (showProgress) {
                    AppUtils.sendProgress(context, 10, 1, 1, "soft_update_libso");
                }
                // The recorded version is raised to newLibVersion but never lowered.
                if (AppUtils.compareVersion(UpdateBootstrap.versionStore.libSoInfo.localVersion, GlobalConfig.newLibVersion) != 1) {
                    UpdateBootstrap.versionStore.libSoInfo.localVersion = GlobalConfig.newLibVersion;
                }
                UpdateBootstrap.versionStore.saveIfUpToDate();
                UpdateChecker.sendWhat(24);
            }

            @Override
            public void onResponseError(int responseCode) {
                GlobalConfig.loadStatus = StatusCodes.LoadStatus.so_Load_Failed;
                // Offsets the HTTP code into this task's range, e.g. 404 becomes 5001404.
                AppUtils.sendResultCode(responseCode + 5001000);
            }

            @Override
            public void onProgress(int curSize, int maxLength) {
                if (showProgress) {
                    AppUtils.sendProgress(context, 10, curSize, maxLength, "soft_update_libso");
                }
            }

            @Override
            public void onError(Exception exception) {
                GlobalConfig.loadStatus = StatusCodes.LoadStatus.so_Load_Failed;
                Logger.error(libUrl + "  startDownServerUpdate   " + exception.getMessage());
                // Network-level failures send 5005; every other exception sends 5002.
                if (exception instanceof SocketException || exception instanceof UnknownHostException
                        || exception instanceof ProtocolException) {
                    AppUtils.sendResultCode(5005);
                } else {
                    AppUtils.sendResultCode(5002);
                }

            }
        });
        ThreadCanceller.register(downloadTask);
        downloadTask.start();
    }

    public final void startSoUpdate() {
        // A recorded version equal to or newer than newLibVersion skips the download and reports
        // 24 straight away.
        if (AppUtils.compareVersion(UpdateBootstrap.versionStore.libSoInfo.localVersion, GlobalConfig.newLibVersion) != -1) {
            UpdateChecker.sendWhat(24);
            return;
        }
        GlobalConfig.loadStatus = StatusCodes.LoadStatus.so_Loading;
        downloadSoLib();
    }
}

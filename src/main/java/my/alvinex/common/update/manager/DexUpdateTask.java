/*
 * Downloads a dex patch, but only when the device API level is at most GlobalConfig.dexLimitLevel
 * and the stored dex version is older than dexVersion. Callers set downloadUrl, dexVersion and
 * reportProgress, then call startLoadDex. That method clears the original bin directory and hands
 * off to loadDexFile. The download runs on a FileDownloader thread registered with
 * ThreadCanceller. On success the shared versionStore records the new version and message 26 is
 * sent; on failure loadStatus is set and a numeric result code is sent instead.
 */
package my.alvinex.common.update.manager;

import android.os.Build;

import java.io.File;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;

import my.alvinex.common.config.GlobalConfig;
import my.alvinex.common.config.ResourcePaths;
import my.alvinex.common.constant.StatusCodes;
import my.alvinex.common.update.UpdateBootstrap;
import my.alvinex.common.update.UpdateChecker;
import my.alvinex.common.update.manager.engine.BaseUpdateTask;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.Logger;
import my.alvinex.common.download.FileDownloadListener;
import my.alvinex.common.download.FileDownloader;
import my.alvinex.common.download.ThreadCanceller;
import my.alvinex.common.util.file.AssetCopier;

/**
 * 下载dex更新
 */
public class DexUpdateTask extends BaseUpdateTask {
    /**
     * Source of the patch; loadDexFile treats null or empty as nothing to do and sends 26.
     */
    public String downloadUrl;
    /**
     * Target version; written into versionStore.dexInfo.localVersion only after a completed
     * download.
     */
    public String dexVersion;
    /**
     * When true, only 0-of-1 before the download and 1-of-1 after it are sent; intermediate
     * progress is never reported.
     */
    public boolean reportProgress = false;

    /**
     * 仅在系统版本不超过限定值时下载dex
     */
    private void loadDexFile(String downloadUrl, final String version, final boolean reportProgress) {
        // Devices above the limit return silently, without sending message 26.
        if (Build.VERSION.SDK_INT > GlobalConfig.dexLimitLevel) {
            return;
        }
        // Missing input still sends 26, so whoever waits on that message can continue.
        if (context == null || version == null || version.isEmpty() || downloadUrl == null || downloadUrl.isEmpty()) {
            UpdateChecker.sendWhat(26);
            return;
        }

        // Any result other than -1 means the local version is not older than the target, so
        // nothing is downloaded.
        if (AppUtils.compareVersion(UpdateBootstrap.versionStore.dexInfo.localVersion, version) != -1) {
            UpdateChecker.sendWhat(26);
            return;
        }
        String localPath = ResourcePaths.getDexPatchDir(context);
        if (reportProgress) {
            AppUtils.sendProgress(context, 30, 0, 1, "soft_update_dex");
        }
        FileDownloader downloadTask = new FileDownloader(downloadUrl, localPath, new FileDownloadListener() {

            @Override
            public void onComplete() {
                if (reportProgress) {
                    AppUtils.sendProgress(context, 30, 1, 1, "soft_update_dex");
                }
                // Recording the version only on completion means a failed download keeps the old
                // version, and a later call retries.
                UpdateBootstrap.versionStore.dexInfo.localVersion = version;
                UpdateBootstrap.versionStore.saveIfUpToDate();
                UpdateChecker.sendWhat(26);
            }

            @Override
            public void onResponseError(int responseCode) {
                GlobalConfig.loadStatus = StatusCodes.LoadStatus.dex_Load_Failed;
                // Offsets the HTTP code into this task's range, e.g. 404 becomes 4001404.
                AppUtils.sendResultCode(responseCode + 4001000);
            }

            @Override
            public void onProgress(int curSize, int maxLength) {
            }

            @Override
            public void onError(Exception exception) {
                GlobalConfig.loadStatus = StatusCodes.LoadStatus.dex_Load_Failed;
                Logger.error("dex_Load_Failed   " + exception.getMessage());
                // Network-level failures send 4004; every other exception sends 4002.
                if (exception instanceof SocketException || exception instanceof UnknownHostException
                        || exception instanceof ProtocolException) {
                    AppUtils.sendResultCode(4004);
                } else {
                    AppUtils.sendResultCode(4002);
                }
            }
        });
        ThreadCanceller.register(downloadTask);
        downloadTask.start();
    }


    public final void startLoadDex() {
        if (Build.VERSION.SDK_INT > GlobalConfig.dexLimitLevel) {
            return;
        }

        if (AppUtils.compareVersion(UpdateBootstrap.versionStore.dexInfo.localVersion, dexVersion) != -1) {
            return;
        }
        // Runs only after the same checks loadDexFile makes, so an up-to-date or too-new device
        // keeps its bin directory.
        AssetCopier.deleteRecursively(new File(ResourcePaths.getOriginalBinDir(context)), true);
        loadDexFile(downloadUrl, dexVersion, reportProgress);
    }
}

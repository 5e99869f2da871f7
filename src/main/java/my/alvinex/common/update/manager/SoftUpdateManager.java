/*
 * Updates the app's asset package to GlobalConfig.newAssetsVersion and extracts the installed APK
 * into the original resource directory. startUpdate sends message 20 and stops when the recorded
 * assets version is current. Otherwise, depending on serverConfig.isApkAssest, it downloads a
 * ready package straight to the download cache APK path. Failing that, it downloads files into the
 * original resource directory and zips that directory to the same path. Both routes end in
 * finishZipUpdate, which moves the cache APK over the base cache APK, records the new version in
 * the VersionManager config and the shared versionStore, and sends 20. unzipSourceApk runs
 * separately and reports through message 22 or 23.
 */
package my.alvinex.common.update.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import my.alvinex.common.config.GlobalConfig;
import my.alvinex.common.config.ResourcePaths;
import my.alvinex.common.constant.StatusCodes;
import my.alvinex.common.ui.ErrorOverlay;
import my.alvinex.common.update.UpdateChecker;
import my.alvinex.common.update.UpdateBootstrap;
import my.alvinex.common.update.manager.engine.BaseUpdateTask;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.Logger;
import my.alvinex.common.download.DownloadListener;
import my.alvinex.common.download.FileDownloadListener;
import my.alvinex.common.download.FileDownloader;
import my.alvinex.common.download.HttpDownloader;
import my.alvinex.common.download.ThreadCanceller;
import my.alvinex.common.download.UnzipListener;
import my.alvinex.common.download.UnzipThread;
import my.alvinex.common.download.ZipListener;
import my.alvinex.common.download.ZipThread;
import my.alvinex.common.util.file.AssetCopier;
import my.alvinex.common.version.manager.VersionManager;

public class SoftUpdateManager extends BaseUpdateTask {

    /**
     * Used by both download routes; what it points to depends on isApkAssest.
     */
    public String downloadUrl;

    /**
     * Only the file-download route stores its downloader here.
     */
    FileDownloader downloadTask;
    /**
     * 是否处理progress显示
     */
    public boolean showProgress = false;

    /**
     * 下载更新包到缓存apk路径，完成后替换本地apk
     */
    private void downloadZip() {
        String localPath = ResourcePaths.getBaseDownCacheApkPath(context);
        // Only completion and progress are handled; completion goes straight to finishZipUpdate
        // because the file already lands at the cache APK path.
        HttpDownloader downloader = new HttpDownloader(downloadUrl, localPath, new DownloadListener() {

            @Override
            public void onComplete() {
                finishZipUpdate();
            }

            @Override
            public void onProgress(float curSize, float maxSize) {
                if (showProgress) {
                    // Float sizes are truncated to int for the progress message.
                    AppUtils.sendProgress(context, 40, (int) curSize, (int) maxSize, "soft_update_res");
                }
            }
        });
        ThreadCanceller.register(downloader);
        downloader.start();
    }

    /**
     * 下载资源到原始资源目录，完成后打包为缓存apk
     */
    private void downloadApk() {
        String dirPath = ResourcePaths.getOriginalResourceDir(context);
        if (showProgress) {
            ErrorOverlay.getInstance().showProgressLayout();
        }
        if (showProgress) {
            AppUtils.sendProgress(context, 40, 0, 1, "soft_update_res");
        }

        if (downloadTask != null) {
            downloadTask = null;
        }
        // Files land in the original resource directory; on completion that directory is zipped
        // into the cache APK.
        downloadTask = new FileDownloader(downloadUrl, dirPath, new FileDownloadListener() {

            @Override
            public void onComplete() {
                if (showProgress) {
                    AppUtils.sendProgress(context, 40, 1, 1, "soft_update_res");
                }
                ZipThread zipThread = new ZipThread(new File(ResourcePaths.getOriginalResourceDir(context)),
                        ResourcePaths.getBaseDownCacheApkPath(context), new ZipListener() {

                    @Override
                    public void onSuccess() {
                        finishZipUpdate();
                    }

                    @Override
                    public void onProgress(long curSize, long maxSize) {
                        if (showProgress) {
                            AppUtils.sendProgress(context, 60, curSize, maxSize, "soft_update_zipapk");
                        }
                    }

                    @Override
                    public void onFailure() {
                        // A zip failure sends 3004 without changing loadStatus or sending 20.
                        AppUtils.sendResultCode(3004);
                    }
                });
                // The configured flag decides whether .so files are skipped while zipping.
                zipThread.skipSoFiles = GlobalConfig.zipSkipSoFiles;
                ThreadCanceller.register(zipThread);
                zipThread.start();
            }

            @Override
            public void onResponseError(int responseCode) {
                GlobalConfig.loadStatus = StatusCodes.LoadStatus.androidAssest_failed;
                // Offsets the HTTP code into this range, e.g. 404 becomes 3001404.
                AppUtils.sendResultCode(responseCode + 3001000);
            }

            @Override
            public void onProgress(int curSize, int maxSize) {
                if (showProgress) {
                    AppUtils.sendProgress(context, 40, curSize, maxSize, "soft_update_res");
                }
            }

            @Override
            public void onError(Exception exception) {
                GlobalConfig.loadStatus = StatusCodes.LoadStatus.androidAssest_failed;
                Logger.error(downloadUrl + "   " + exception.getMessage());
                // Network-level failures send 3005; every other exception sends 3002.
                if (exception instanceof SocketException || exception instanceof UnknownHostException
                        || exception instanceof ProtocolException) {
                    AppUtils.sendResultCode(3005);
                } else {
                    AppUtils.sendResultCode(3002);
                }
            }
        });
        ThreadCanceller.register(downloadTask);
        downloadTask.start();
    }

    public final void startUpdate() {
        // Any result other than -1, meaning the recorded version is not older, skips downloading
        // and sends 20 directly.
        if (AppUtils.compareVersion(UpdateBootstrap.versionStore.assetsInfo.localVersion, GlobalConfig.newAssetsVersion) != -1) {
            UpdateChecker.sendWhat(20);
            return;
        }

        if(UpdateChecker.getInstance().versionManager.serverConfig.isApkAssest) {
            downloadZip();
        }else {
            // With showProgressDialog set, the original bin directory is cleared before the file
            // download starts.
            if(UpdateChecker.getInstance().versionManager.serverConfig.showProgressDialog){
                AssetCopier.deleteRecursively(new File(ResourcePaths.getOriginalBinDir(context)), true);
            }
            downloadApk();
        }
    }


    /**
     * 解压source.apk目录里的文件
     */
    public final void unzipSourceApk(boolean showProgress) {
        //如果原资源版本小于服务器加载版本，才释放资源
        VersionManager versionManager = UpdateChecker.getInstance().versionManager;
        boolean executeUnZip=false;
        // With an older local version, a cover install always extracts, while an ordinary launch
        // extracts only if isOriginalApkUnziped is still false.
        if (AppUtils.compareVersion(versionManager.localConfig.patchAssestVersion, versionManager.serverConfig.patchAssestVersion) == -1
                && (GlobalConfig.isCoverInstall || !versionManager.localConfig.isOriginalApkUnziped)) {
            executeUnZip=true;
        }
        if (!executeUnZip) {
            // A skip sends the same 22 as a successful extraction, so waiters continue either way.
            UpdateChecker.sendWhat(22);
            return;
        }
        Logger.info("");

        try {
            if (showProgress) {
                ErrorOverlay.getInstance().showProgressLayout();
            }

            File baseZipFile = new File(UpdateBootstrap.apkPath);
            // A missing APK throws FileNotFoundException here and is reported below as 2002.
            FileInputStream is = new FileInputStream(baseZipFile);
            UnzipThread unzipThread = new UnzipThread(is, ResourcePaths.getOriginalResourceDir(context), new UnzipListener() {

                @Override
                public void onProgress(int curSize, int maxSize) {
                    if (showProgress) {
                        AppUtils.sendProgress(context, 50, curSize, maxSize, "");
                    }
                }

                @Override
                public void onError(Exception e) {
                    GlobalConfig.loadStatus = StatusCodes.LoadStatus.sourceAPK_Unzip_Failed;
                    AppUtils.sendResultCode(2001);
                }

                @Override
                public void onEmptyInput() {
                    GlobalConfig.loadStatus = StatusCodes.LoadStatus.sourceAPK_Unzip_Failed;
                    AppUtils.sendResultCode(2001);
                    // Unlike onError, empty input also sends 23 in addition to result code 2001.
                    UpdateChecker.sendWhat(23);
                }

                @Override
                public void onComplete() {
                    if (showProgress) {
                        AppUtils.sendProgress(context, 50, 1, 1, "soft_update_unzipapkfinish");
                    }
                    Logger.info("realSourceDirUnzip success");
                    // Setting this flag makes later ordinary launches skip extraction; only a
                    // cover install extracts again.
                    UpdateChecker.getInstance().versionManager.localConfig.isOriginalApkUnziped=true;
                    UpdateChecker.getInstance().versionManager.saveLocalConfig();
                    UpdateChecker.sendWhat(22);
                }
            });
            // First.zip, Second.zip and SpecialRes.zip are passed to the unzip thread as excluded
            // names.
            List<String> excludeNames = new ArrayList<String>();
            excludeNames.add("First.zip");
            excludeNames.add("Second.zip");
            excludeNames.add("SpecialRes.zip");
            unzipThread.excludeNames = excludeNames;
            ThreadCanceller.register(unzipThread);
            unzipThread.start();
        } catch (FileNotFoundException e) {
            AppUtils.sendResultCode(2002);
            Logger.info("", e);
        }
    }


    public final void finishZipUpdate() {
        //用下载好的缓存apk替换本地apk并记录版本
        if (showProgress && !UpdateChecker.getInstance().versionManager.serverConfig.isApkAssest) {
            AppUtils.sendProgress(context, 60, 1, 1, "soft_update_zipapkfinish");
        }
        String sourceZipPath = ResourcePaths.getBaseDownCacheApkPath(context);
        String binZipPath = ResourcePaths.getBaseCacheApkPath(context);

        File sourceDir = new File(sourceZipPath);
        // With no downloaded cache APK the move is skipped, but the versions below are still
        // recorded.
        if (sourceDir.exists()) {
            File binDir = new File(binZipPath);
            // The old base cache APK is removed first so that the rename can take its place.
            if (binDir.exists()) {
                binDir.delete();
            }
            sourceDir.renameTo(binDir);
        }

        // The local config always takes newAssetsVersion, while versionStore's assets version is
        // only raised, never lowered.
        UpdateChecker.getInstance().versionManager.localConfig.patchAssestVersion = GlobalConfig.newAssetsVersion;
        UpdateChecker.getInstance().versionManager.saveLocalConfig();
        if (AppUtils.compareVersion(UpdateBootstrap.versionStore.assetsInfo.localVersion, GlobalConfig.newAssetsVersion) != 1) {
            UpdateBootstrap.versionStore.assetsInfo.localVersion = GlobalConfig.newAssetsVersion;
        }
        UpdateBootstrap.versionStore.saveIfUpToDate();

        UpdateChecker.sendWhat(20);
    }

}

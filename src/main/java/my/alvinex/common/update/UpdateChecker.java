package my.alvinex.common.update;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import my.alvinex.common.config.GlobalConfig;
import my.alvinex.common.config.SharedFlag;
import my.alvinex.common.ui.ErrorOverlay;
import my.alvinex.common.update.manager.ApkUpdater;
import my.alvinex.common.update.manager.NecessaryResUpdater;
import my.alvinex.common.update.manager.ResourceUnzipTask;
import my.alvinex.common.update.manager.SoftUpdateManager;
import my.alvinex.common.update.manager.engine.BaseUpdateTask;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.Logger;
import my.alvinex.common.version.manager.VersionManager;

public final class UpdateChecker {
    private static UpdateChecker instance;
    boolean checkStarted = false;
    public Context context;
    boolean downloadStarted = false;
    public static Handler handler;
    public static Activity activity;
    boolean serverChecked = false;
    public Class<?> targetClass;
    public VersionManager updateConfig;
    int updateCount = 0;
    public boolean sizeRecorded = false;
    private boolean animated = false;

    public static UpdateChecker getInstance() {
        if (instance == null) {
            instance = new UpdateChecker();
        }
        return instance;
    }

    public static void sendWhat(int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    public static void sendMessage(Message message) {
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    public static void stopReceiver() {
        if (BaseUpdateTask.getTask(ApkUpdater.class) != null) {
            ApkUpdater instance = BaseUpdateTask.getTask(ApkUpdater.class);
            if (instance.downloadReceiver != null) {
                instance.context.unregisterReceiver(instance.downloadReceiver);
                instance.downloadReceiver = null;
            }
        }
    }

    public final void checkUpdate() {
        this.updateCount++;
        if (!GlobalConfig.isReady) {
            return;
        }
        ErrorOverlay.getInstance().showSpinner();
        if (!GlobalConfig.isVersionLoaded || !(GlobalConfig.isLargeUpdate || GlobalConfig.isNecessaryResLoaded)) {
            return;
        }
        ErrorOverlay.getInstance().hideSpinner();
        if (SharedFlag.pendingErrorCode > 0) {
            return;
        }
        // A newer full APK on the server forces a complete reinstall
        if (AppUtils.compareVersion(AppUtils.formatVersion(GlobalConfig.apkVersion), this.updateConfig.serverConfig.newVersion) == -1) {
            VersionManager versionManager = this.updateConfig;
            String str = versionManager.serverConfig.resUrl + versionManager.serverConfig.newApkUrl + "#" + versionManager.serverConfig.newVersion;
            StringBuilder sb = new StringBuilder("强更路径 ");
            sb.append(str);
            Logger.info(sb.toString());
            BaseUpdateTask.getTask(ApkUpdater.class).parseUpdateInfo(str);
            return;
        }
        if (this.updateConfig.needsUpdate()) {
            if (!this.checkStarted) {
                this.checkStarted = true;
                if (BaseUpdateTask.getTask(ResourceUnzipTask.class).hasPendingUnzip()) {
                    GlobalConfig.isShowUpdateWindow = false;
                    BaseUpdateTask.getTask(ResourceUnzipTask.class).start(true);
                    return;
                }
            }
            if (GlobalConfig.isShowUpdateWindow) {
                if (!this.downloadStarted) {
                    this.downloadStarted = true;
                    BaseUpdateTask.getTask(NecessaryResUpdater.class).startUpdate(false);
                } else if (GlobalConfig.isNecessaryResLoaded) {
                    VersionManager versionManager2 = this.updateConfig;
                    String str2 = versionManager2.serverConfig.hotAPKUrl + "#" + versionManager2.serverConfig.hotapkVersion;
                    StringBuilder sb2 = new StringBuilder("小包更新路径 ");
                    sb2.append(str2);
                    Logger.info(sb2.toString());
                    BaseUpdateTask.getTask(ApkUpdater.class).parseUpdateInfo(str2);
                }
            }
            return;
        }
        if (this.updateConfig.updateResult > 0.0f && !this.sizeRecorded) {
            this.sizeRecorded = true;
            Boolean wifiConnected = Boolean.valueOf(isNetworkConnected());
            float f = this.updateConfig.updateResult;
            if (!(f > 0.01f)) {
                f = 0.01f;
            }
            GlobalConfig.updateSize = f;
            GlobalConfig.rawUpdateSize = this.updateConfig.updateResult;
            if (f > GlobalConfig.updateWindowSize) {
                GlobalConfig.isLargeUpdate = true;
                if (this.updateConfig.serverConfig.isOpenAndroidUpdateTip || !wifiConnected.booleanValue()) {
                    // Ask the user before downloading a large update
                    ErrorOverlay overlay = ErrorOverlay.getInstance();
                    Logger.info("提示dll更新");
                    if (overlay.progressLayout == null) {
                        Log.e("Android", "界面未加载");
                        return;
                    }
                    overlay.progressLayout.setVisibility(4);
                    overlay.updateTipLayout.setVisibility(0);
                    overlay.updateTipText.setText(String.format("%s(%.2fMB)", overlay.updateTipText.getText(), Float.valueOf(f)));
                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 1, 0.5f, 1, 0.5f);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.addAnimation(scaleAnimation);
                    animationSet.addAnimation(alphaAnimation);
                    animationSet.setDuration(300L);
                    overlay.updateTipLayout.startAnimation(animationSet);
                    return;
                }
            }
        }
        if (!GlobalConfig.isReady) {
            return;
        }
        if (this.updateConfig != null && this.updateConfig.serverConfig != null && this.updateConfig.serverConfig.isOpenAndroidUpdate) {
            if (!this.updateConfig.serverConfig.isApkAssest) {
                if (!this.serverChecked) {
                    this.serverChecked = true;
                    BaseUpdateTask.getTask(SoftUpdateManager.class).unzipSourceApk(this.updateConfig.serverConfig.showUpdateDialog);
                }
                if (!GlobalConfig.isSourceApkUnzipped) {
                    return;
                }
            }
            UpdateBootstrap.checkSoUpdate(this.updateConfig.serverConfig);
            if (GlobalConfig.isSoLoaded) {
                UpdateBootstrap.checkAssetsUpdate(this.updateConfig.serverConfig);
                if (GlobalConfig.isAssetsLoaded) {
                    UpdateBootstrap.checkDexUpdate(this.updateConfig.serverConfig);
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        if (UpdateBootstrap.isLayerUpdating()) {
            if (GlobalConfig.isDexUpdating) {
                GlobalConfig.isDexUpdating = false;
                if (GlobalConfig.restartAfterUpdate == 1) {
                    // Show the restart prompt with a single centered button
                    ErrorOverlay overlay = ErrorOverlay.getInstance();
                    if (overlay.restartLayout == null) {
                        Log.e("Android", "界面未加载");
                        return;
                    }
                    overlay.progressLayout.setVisibility(4);
                    overlay.restartLayout.setVisibility(0);
                    overlay.restartCancelButton.setVisibility(4);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) overlay.restartConfirmButton.getLayoutParams();
                    layoutParams.addRule(14);
                    overlay.restartConfirmButton.setLayoutParams(layoutParams);
                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 1, 0.5f, 1, 0.5f);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.addAnimation(scaleAnimation);
                    animationSet.addAnimation(alphaAnimation);
                    animationSet.setDuration(300L);
                    overlay.restartLayout.startAnimation(animationSet);
                    this.animated = true;
                }
            }
            if (this.animated) {
                return;
            }
            if (!GlobalConfig.isNecessaryResLoaded) {
                return;
            }
            sendWhat(18);
        }
    }

    private boolean isNetworkConnected() {
        if (this.context == null) {
            return false;
        }
        try {
            if (((ConnectivityManager) this.context.getSystemService("connectivity")).getNetworkInfo(1).isConnected()) {
                return true;
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }
}

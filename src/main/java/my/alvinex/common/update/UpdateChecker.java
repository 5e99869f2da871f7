/*
 * A step machine that is re-entered through checkUpdate. Each call advances as far as the current
 * global flags allow, then returns where it must wait for a download or a user choice. The order
 * is: readiness and version info, then a forced full-APK update, then the hot-APK path (pending
 * unzip, necessary resources, hot APK), then the large-update prompt, then source-APK unzip, then
 * the so, asset and dex layers, and finally the restart prompt or message 18 to the shared
 * handler. Instance flags make each one-shot action start only once across calls.
 */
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
import android.view.View;
import android.view.animation.Animation;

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
    /**
     * Makes the pending-unzip check run only on the first call that enters the hot-APK path.
     */
    boolean pendingUnzipChecked = false;
    public Context context;
    /**
     * The first hot-APK call starts the necessary-resource download; later calls wait for
     * isNecessaryResLoaded.
     */
    boolean necessaryResStarted = false;
    public static Handler handler;
    public static Activity activity;
    boolean sourceApkUnzipStarted = false;
    public Class<?> targetClass;
    public VersionManager versionManager;
    /**
     * Incremented on every call, including those that return before setup is ready.
     */
    int checkCount = 0;
    /**
     * Set before the prompt is shown, so the size check and prompt run at most once even if the
     * layout is missing.
     */
    public boolean sizeRecorded = false;
    /**
     * Once the restart prompt is shown, every later call stops before message 18.
     */
    private boolean restartPromptShown = false;

    /**
     * Created lazily on the first call with no locking; every caller shares this one instance and
     * its one-shot flags.
     */
    public static UpdateChecker getInstance() {
        if (instance == null) {
            instance = new UpdateChecker();
        }
        return instance;
    }

    /**
     * Messages are dropped silently while no handler is set.
     */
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

    /**
     * Unregisters ApkUpdater's download receiver and nulls it, so a second call doesn't unregister
     * twice. Android throws IllegalArgumentException for a receiver that is already unregistered.
     */
    public static void stopReceiver() {
        if (BaseUpdateTask.getTask(ApkUpdater.class) != null) {
            ApkUpdater instance = BaseUpdateTask.getTask(ApkUpdater.class);
            if (instance.downloadReceiver != null) {
                instance.context.unregisterReceiver(instance.downloadReceiver);
                instance.downloadReceiver = null;
            }
        }
    }

    /**
     * Meant to be called repeatedly. Each call checks the gates in order and returns at the first
     * one that is not yet satisfied, so progress depends on other code flipping the GlobalConfig
     * flags between calls.
     */
    public final void checkUpdate() {
        this.checkCount++;
        if (!GlobalConfig.isReady) {
            return;
        }
        ErrorOverlay.getInstance().showSpinner();
        // Waits, with the spinner showing, until version info is loaded and either the update is
        // flagged large or the necessary resources are loaded.
        if (!GlobalConfig.isVersionLoaded || !(GlobalConfig.isLargeUpdate || GlobalConfig.isNecessaryResLoaded)) {
            return;
        }
        ErrorOverlay.getInstance().hideSpinner();
        // Any positive pending error code halts all update steps.
        if (SharedFlag.pendingErrorCode > 0) {
            return;
        }
        // A newer full APK on the server forces a complete reinstall
        if (AppUtils.compareVersion(AppUtils.formatVersion(GlobalConfig.apkVersion), this.versionManager.serverConfig.newVersion) == -1) {
            // The APK URL is resUrl plus newApkUrl, followed by "#" and the target version.
            String apkUpdateInfo = this.versionManager.serverConfig.resUrl + this.versionManager.serverConfig.newApkUrl + "#" + this.versionManager.serverConfig.newVersion;
            Logger.info("强更路径 " + apkUpdateInfo);
            BaseUpdateTask.getTask(ApkUpdater.class).parseUpdateInfo(apkUpdateInfo);
            return;
        }
        if (this.versionManager.needsUpdate()) {
            if (!this.pendingUnzipChecked) {
                this.pendingUnzipChecked = true;
                // A pending unzip clears isShowUpdateWindow, so later calls skip both the
                // necessary-resource and hot-APK steps.
                if (BaseUpdateTask.getTask(ResourceUnzipTask.class).hasPendingUnzip()) {
                    GlobalConfig.isShowUpdateWindow = false;
                    BaseUpdateTask.getTask(ResourceUnzipTask.class).start(true);
                    return;
                }
            }
            if (GlobalConfig.isShowUpdateWindow) {
                if (!this.necessaryResStarted) {
                    this.necessaryResStarted = true;
                    BaseUpdateTask.getTask(NecessaryResUpdater.class).startUpdate(false);
                } else if (GlobalConfig.isNecessaryResLoaded) {
                    String hotApkUpdateInfo = this.versionManager.serverConfig.hotAPKUrl + "#" + this.versionManager.serverConfig.hotapkVersion;
                    Logger.info("小包更新路径 " + hotApkUpdateInfo);
                    BaseUpdateTask.getTask(ApkUpdater.class).parseUpdateInfo(hotApkUpdateInfo);
                }
            }
            return;
        }
        // Evaluated once, and only when the version manager reports a positive update size.
        if (this.versionManager.totalUpdateSize > 0.0f && !this.sizeRecorded) {
            this.sizeRecorded = true;
            boolean wifiConnected = isNetworkConnected();
            float updateSize = this.versionManager.totalUpdateSize;
            // Sizes up to 0.01 MB are raised to 0.01; for example, 0.004 is stored as 0.01.
            if (!(updateSize > 0.01f)) {
                updateSize = 0.01f;
            }
            GlobalConfig.updateSize = updateSize;
            GlobalConfig.rawUpdateSize = this.versionManager.totalUpdateSize;
            // Setting isLargeUpdate also satisfies the gate at the top of this method on later
            // calls.
            if (updateSize > GlobalConfig.updateWindowSize) {
                GlobalConfig.isLargeUpdate = true;
                // The prompt appears when the server asks for it or when Wi-Fi is not connected;
                // otherwise the layered update continues without asking.
                if (this.versionManager.serverConfig.isOpenAndroidUpdateTip || !wifiConnected) {
                    // Ask the user before downloading a large update
                    ErrorOverlay overlay = ErrorOverlay.getInstance();
                    Logger.info("提示dll更新");
                    // Returning here leaves sizeRecorded set, so the prompt is not retried on a
                    // later call.
                    if (overlay.progressLayout == null) {
                        Log.e("Android", "界面未加载");
                        return;
                    }
                    overlay.progressLayout.setVisibility(View.INVISIBLE);
                    overlay.updateTipLayout.setVisibility(View.VISIBLE);
                    // Appends the size to the existing tip text; for example, 12.3 MB adds
                    // "(12.30MB)".
                    overlay.updateTipText.setText(String.format("%s(%.2fMB)", overlay.updateTipText.getText(), Float.valueOf(updateSize)));
                    // Grows from zero to full size around the view's center while fading in over
                    // 300 ms.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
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
        // Each layer check returns until its loaded flag is true, so the layers finish in the
        // order so, then assets, then dex, across successive calls.
        if (this.versionManager != null && this.versionManager.serverConfig != null && this.versionManager.serverConfig.isOpenAndroidUpdate) {
            // When the server says resources are not inside the APK, the source-APK unzip starts
            // once and later calls wait for isSourceApkUnzipped.
            if (!this.versionManager.serverConfig.isApkAssest) {
                if (!this.sourceApkUnzipStarted) {
                    this.sourceApkUnzipStarted = true;
                    BaseUpdateTask.getTask(SoftUpdateManager.class).unzipSourceApk(this.versionManager.serverConfig.showUpdateDialog);
                }
                if (!GlobalConfig.isSourceApkUnzipped) {
                    return;
                }
            }
            UpdateBootstrap.checkSoUpdate(this.versionManager.serverConfig);
            if (GlobalConfig.isSoLoaded) {
                UpdateBootstrap.checkAssetsUpdate(this.versionManager.serverConfig);
                if (GlobalConfig.isAssetsLoaded) {
                    UpdateBootstrap.checkDexUpdate(this.versionManager.serverConfig);
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        // Reached only when all three layers are up to date.
        if (UpdateBootstrap.isLayerUpdating()) {
            // Cleared at once, so the restart prompt is considered only once for each dex update.
            if (GlobalConfig.isDexUpdating) {
                GlobalConfig.isDexUpdating = false;
                if (GlobalConfig.restartAfterUpdate == 1) {
                    // Show the restart prompt with a single centered button
                    ErrorOverlay overlay = ErrorOverlay.getInstance();
                    if (overlay.restartLayout == null) {
                        Log.e("Android", "界面未加载");
                        return;
                    }
                    overlay.progressLayout.setVisibility(View.INVISIBLE);
                    overlay.restartLayout.setVisibility(View.VISIBLE);
                    overlay.restartCancelButton.setVisibility(View.INVISIBLE);
                    // The cancel button is hidden, so the confirm button is centered on its own.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) overlay.restartConfirmButton.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    overlay.restartConfirmButton.setLayoutParams(layoutParams);
                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.addAnimation(scaleAnimation);
                    animationSet.addAnimation(alphaAnimation);
                    animationSet.setDuration(300L);
                    overlay.restartLayout.startAnimation(animationSet);
                    this.restartPromptShown = true;
                }
            }
            if (this.restartPromptShown) {
                return;
            }
            if (!GlobalConfig.isNecessaryResLoaded) {
                return;
            }
            // The final step. It is reached only when all layers are current, no restart prompt is
            // shown and the necessary resources are loaded.
            sendWhat(18);
        }
    }

    /**
     * Checks only the Wi-Fi network. It returns false when context is null or on any exception,
     * such as getNetworkInfo returning null.
     */
    private boolean isNetworkConnected() {
        if (this.context == null) {
            return false;
        }
        try {
            if (((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                return true;
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }
}

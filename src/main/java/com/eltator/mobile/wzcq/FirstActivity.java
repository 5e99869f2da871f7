/*
 * Runs the launcher screen. It passes launcher lifecycle events to TwAPI, and in EnterGame it sets
 * up the update checker, the crash handler and the loading/error overlay, shows a logo fade, and
 * then starts a remote version check. UpdateChecker holds static state (activity, handler) plus
 * the shared context and targetClass. The first launcher instance claims that state, and any later
 * instance skips setup and opens the stored target directly. The overlay views come from the
 * loadingwnd layout, so setContentView must run before those lookups.
 */
package com.eltator.mobile.wzcq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.view.View;

import com.eltator.gamesdk.TwAPI;

import my.alvinex.common.FirstActivityBase;
import my.alvinex.common.codec.Decoder;
import my.alvinex.common.config.GlobalConfig;
import my.alvinex.common.config.ResourceIds;
import my.alvinex.common.constant.StatusCodes;
import my.alvinex.common.crash.CrashHandler;
import my.alvinex.common.event.EventReporter;
import my.alvinex.common.ui.ErrorOverlay;
import my.alvinex.common.ui.RestartClickListener;
import my.alvinex.common.ui.RestartLaterClickListener;
import my.alvinex.common.ui.UpdateTipClickListener;
import my.alvinex.common.ui.LogoTimeoutTask;
import my.alvinex.common.update.UpdateChecker;
import my.alvinex.common.update.UpdateStepCallback;
import my.alvinex.common.update.UpdateHandler;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.Logger;
import my.alvinex.common.version.manager.VersionManager;

public class FirstActivity extends FirstActivityBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate runs, so any use of needReqPermission inside the base class's
		// onCreate already sees false.
		needReqPermission = false;
		super.onCreate(savedInstanceState);
		/**********************内部勿动***********************/
		TwAPI.getInstance().onLauncherCreate(this);
		/**********************内部勿动***********************/
	}
	
	@Override
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	/**********************内部勿动***********************/
		TwAPI.getInstance().onLauncherNewIntent(intent);
		/**********************内部勿动***********************/
    }
	
    @Override
    public void onResume()
    {
    	super.onResume();
    	/**********************内部勿动***********************/
		TwAPI.getInstance().onLauncherResume(this);
		/**********************内部勿动***********************/
    }
	
    @Override
    public void EnterGame() {
        UpdateChecker checker = UpdateChecker.getInstance();
        // True exactly when another launcher instance already owns UpdateChecker.activity; it
        // decides whether the whole setup block below runs.
        boolean repeatOpen;
        // 已有其它启动页打开时，直接进入目标页面
        if (UpdateChecker.activity != null && !UpdateChecker.activity.equals(this)) {
            Logger.log("repeatOpenActivity \u91cd\u590d");
            // Relies on checker.context and targetClass having been filled in by the instance that
            // claimed the checker first.
            EventReporter.openActivity(checker.context, checker.targetClass);
            repeatOpen = true;
        } else {
            // Claiming the static slot before setup means a later launcher instance sees a
            // non-null activity and takes the repeat path instead.
            UpdateChecker.activity = this;
            repeatOpen = false;
        }
        if (!repeatOpen) {
            //初始化更新器
            checker.context = this;
            // This class is what EventReporter.openActivity receives when a repeat launcher takes
            // the shortcut above.
            checker.targetClass = MainActivity.class;

            // 配置
            GlobalConfig.buildTag = getPackageName();
            // The finish callback and the handler both hold the checker, and the handler is later
            // handed to the overlay, so both must exist before the overlay is configured.
            UpdateStepCallback finishCallback = new UpdateStepCallback(checker);
            UpdateChecker.handler = new UpdateHandler(checker, finishCallback);

            // 初始化必需组件
            Decoder.init();

            // 1、基础工具类，设置全屏和初始化崩溃框架
            AppUtils.applyFullscreen(this);
            // Every findViewById in the overlay setup depends on this layout being the content
            // view; without it the lookups return null and the setVisibility and listener calls
            // below throw.
            setContentView(ResourceIds.getResourceId(this, "loadingwnd", ResourceIds.ResourceKind.layoutType));
            CrashHandler crashHandler = CrashHandler.getInstance();
            Decoder.init();
            // The previous default handler is stored on CrashHandler before it replaces it, so the
            // old handler stays reachable through defaultHandler.
            crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
            crashHandler.context = checker.context.getApplicationContext();

            // 2、初始化错误提示框
            ErrorOverlay overlay = ErrorOverlay.getInstance();
            Context overlayContext = checker.context;
            overlay.context = overlayContext;
            overlay.handler = UpdateChecker.handler;
            // The cast requires checker.context to be an Activity; it holds this activity because
            // it was assigned at the top of the setup block.
            overlay.activity = (Activity) overlayContext;
            overlay.loadingImageView = (ImageView) overlay.activity.findViewById(ResourceIds.getResourceId(overlayContext, "logo", ResourceIds.ResourceKind.idType));
            overlay.progressLayout = (RelativeLayout) overlay.activity.findViewById(ResourceIds.getResourceId(overlayContext, "FirstActivityWnd", ResourceIds.ResourceKind.idType));
            // loadingLayout and progressLayout point to the same FirstActivityWnd view, so hiding
            // or showing either one affects both.
            overlay.loadingLayout = overlay.progressLayout;
            overlay.contentLayout = (RelativeLayout) overlay.activity.findViewById(ResourceIds.getResourceId(overlayContext, "updateloadingWnd", ResourceIds.ResourceKind.idType));
            overlay.progressBar = (ProgressBar) overlay.activity.findViewById(ResourceIds.getResourceId(overlayContext, "downProgressBar", ResourceIds.ResourceKind.idType));
            overlay.percentText = (TextView) overlay.activity.findViewById(ResourceIds.getResourceId(overlayContext, "downProgressLabel", ResourceIds.ResourceKind.idType));
            overlay.messageText = (TextView) overlay.activity.findViewById(ResourceIds.getResourceId(overlayContext, "downDescLabel", ResourceIds.ResourceKind.idType));
            overlay.spinnerImage = (ImageView) overlay.activity.findViewById(ResourceIds.getResourceId(overlayContext, "loading_rotate", ResourceIds.ResourceKind.idType));
            overlay.updateTipLayout = (RelativeLayout) overlay.activity.findViewById(ResourceIds.getResourceId(overlayContext, "updateTipWnd", ResourceIds.ResourceKind.idType));
            overlay.restartLayout = (RelativeLayout) overlay.activity.findViewById(ResourceIds.getResourceId(overlayContext, "restartTipWnd", ResourceIds.ResourceKind.idType));
            overlay.restartConfirmButton = (Button) overlay.activity.findViewById(ResourceIds.getResourceId(overlayContext, "btnrestart", ResourceIds.ResourceKind.idType));
            overlay.restartCancelButton = (Button) overlay.activity.findViewById(ResourceIds.getResourceId(overlayContext, "btnrestartlater", ResourceIds.ResourceKind.idType));
            // The restart, restart-later and update buttons get listeners that all hold the
            // overlay, so the overlay fields must be filled before any of them is clicked.
            overlay.restartConfirmButton.setOnClickListener(new RestartClickListener(overlay));
            overlay.restartCancelButton.setOnClickListener(new RestartLaterClickListener(overlay));
            overlay.updateTipText = (TextView) overlay.activity.findViewById(ResourceIds.getResourceId(overlayContext, "updateDesc", ResourceIds.ResourceKind.idType));
            overlay.errorLayout = (RelativeLayout) overlay.activity.findViewById(ResourceIds.getResourceId(overlayContext, "errorTipWnd", ResourceIds.ResourceKind.idType));
            overlay.errorCodeText = (TextView) overlay.activity.findViewById(ResourceIds.getResourceId(overlayContext, "errorTip_code", ResourceIds.ResourceKind.idType));
            overlay.errorMessageText = (TextView) overlay.activity.findViewById(ResourceIds.getResourceId(overlayContext, "errorTip_desc", ResourceIds.ResourceKind.idType));
            overlay.actionButton = (Button) overlay.activity.findViewById(ResourceIds.getResourceId(overlayContext, "errorTip_btn", ResourceIds.ResourceKind.idType));
            overlay.btnUpdate = (Button) overlay.activity.findViewById(ResourceIds.getResourceId(overlayContext, "btnupdate", ResourceIds.ResourceKind.idType));
            overlay.btnUpdate.setOnClickListener(new UpdateTipClickListener(overlay));
            // Every panel starts hidden, leaving the logo as the only element shown during the
            // fade-in.
            overlay.progressLayout.setVisibility(View.INVISIBLE);
            overlay.updateTipLayout.setVisibility(View.INVISIBLE);
            overlay.contentLayout.setVisibility(View.INVISIBLE);
            overlay.spinnerImage.setVisibility(View.INVISIBLE);
            overlay.restartLayout.setVisibility(View.INVISIBLE);
            overlay.errorLayout.setVisibility(View.INVISIBLE);

            // 显示logo渐变动画
            overlay.loadingImageView.setVisibility(View.VISIBLE);
            // The fade goes from fully transparent to opaque over 3000 ms, and LogoTimeoutTask is
            // posted 4000 ms out on this thread's looper, so it runs about one second after the
            // fade ends.
            AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(animation);
            set.setDuration(3000L);
            overlay.loadingImageView.startAnimation(set);
            new Handler().postDelayed(new LogoTimeoutTask(overlay), 4000L);

            // 3、版本更新组件
            GlobalConfig.loadStatus = StatusCodes.LoadStatus.Version_Loading;
            GlobalConfig.apkVersion = AppUtils.getVersionName(this);
            checker.versionManager = new VersionManager(checker.context);

            // 4、执行版本更新检测
            checker.versionManager.init(AppUtils.resolveUrl("http://config.example:83/config/android_encrypt.json"));
        }
    }

}

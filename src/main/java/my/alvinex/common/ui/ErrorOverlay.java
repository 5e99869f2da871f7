/*
 * Shows the launcher's loading and error screen: a progress bar with percent and message text, a
 * rotating spinner, an error panel with localized text and a code, and a blocking exit dialog. One
 * shared instance is reached through getInstance, and its public view, context and handler fields
 * must be assigned before any display method runs, since each one dereferences them. showError
 * hides the spinner, fills and animates the error panel, and wires the action button to retry the
 * step named by GlobalConfig.loadStatus through the matching update task, or to exit.
 * updateProgress first switches to the content layout through showProgressLayout, then writes the
 * bar and texts.
 */
package my.alvinex.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.view.animation.Animation;

import java.util.LinkedList;
import java.util.List;

import my.alvinex.common.R;
import my.alvinex.common.config.GlobalConfig;
import my.alvinex.common.config.SharedFlag;
import my.alvinex.common.constant.StatusCodes;
import my.alvinex.common.update.UpdateChecker;
import my.alvinex.common.update.manager.ApkUpdater;
import my.alvinex.common.update.manager.DexUpdateTask;
import my.alvinex.common.update.manager.NecessaryResUpdater;
import my.alvinex.common.update.manager.ResourceUnzipTask;
import my.alvinex.common.update.manager.SoLibUpdateTask;
import my.alvinex.common.update.manager.SoftUpdateManager;
import my.alvinex.common.update.manager.engine.BaseUpdateTask;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.Logger;
import my.alvinex.common.download.ThreadCanceller;
import my.alvinex.common.util.file.AssetCopier;
import my.alvinex.common.version.manager.VersionManager;

public final class ErrorOverlay {
    /**
     * Set to 0 by showError just before the button listener is chosen, then compared against 0
     * there, the same value STATE_NORMAL holds.
     */
    private int errorState;
    /**
     * Created empty in the constructor and emptied when a retry starts from the error panel.
     */
    public List<Integer> pendingQueue;
    public RelativeLayout errorLayout;
    public TextView titleText;
    public TextView messageText;
    public TextView errorMessageText;
    public TextView errorCodeText;
    public Button retryButton;
    public Button closeButton;
    public Button actionButton;
    public Button exitButton;
    public RelativeLayout loadingLayout;
    public ProgressBar progressBar;
    public TextView percentText;
    public ImageView spinnerImage;
    public RelativeLayout progressLayout;
    public RelativeLayout rootLayout;
    public RelativeLayout contentLayout;
    /**
     * Holds -1 from construction until the first retry from the error panel sets it to 0.
     */
    public Integer shownProgressId;
    public Handler handler;
    public Context context;
    public Activity activity;
    public ImageView loadingImageView;
    public RelativeLayout updateTipLayout;
    public TextView updateTipText;
    public RelativeLayout restartLayout;
    public Button restartConfirmButton;
    public Button restartCancelButton;
    public Button btnUpdate;
    /**
     * Both states are assigned in the constructor, so each instance carries 0 for normal and 1 for
     * error.
     */
    protected final int STATE_NORMAL;
    protected final int STATE_ERROR;
    private static ErrorOverlay instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call; the
     * constructor stays public, so other instances can still be built.
     */
    public static ErrorOverlay getInstance() {
        if (ErrorOverlay.instance == null) {
            ErrorOverlay.instance = new ErrorOverlay();
        }
        return ErrorOverlay.instance;
    }

    public ErrorOverlay() {
        this.pendingQueue = new LinkedList<Integer>();
        this.shownProgressId = -1;
        this.STATE_NORMAL = 0;
        this.STATE_ERROR = 1;
    }

    /**
     * Maps a numeric error code to a localized string, starting from the generic error_tips text
     * when no case matches. Network codes give COMMON_NET_ERROR, I/O codes are split by free
     * space, and 7001 and 7002 name the new APK. Only the 3006, 4005, 5006 and 6005 group appends
     * the caller's detail.
     */
    private String getErrorText(final int code, final String detail) {
        int messageId = R.string.error_tips;
        switch (code) {
            case 1003:
            case 3005:
            case 4004:
            case 5005:
            case 6004: {
                messageId = R.string.COMMON_NET_ERROR;
                break;
            }
            case 3003:
            case 4003:
            case 5003:
            case 6003:
            case 3002:
            case 4002:
            case 5002:
            case 6002:
            case 2001: {
                // Free space is queried twice, once for the log line and once for the check, so
                // the two figures can differ. Example: 8.5 gives LOW_MEMORY, while 10.0 or more
                // gives UNKNOWN_IO_ERROR.
                Logger.info("内存剩余：" + AssetCopier.getFreeSpaceMb());
                if (AssetCopier.getFreeSpaceMb() < 10.0F) {
                    messageId = R.string.LOW_MEMORY;
                    break;
                }
                messageId = R.string.UNKNOWN_IO_ERROR;
                break;
            }
            case 3006:
            case 4005:
            case 5006:
            // messageId still holds error_tips here, so code 4005 with detail "timeout" gives the
            // generic error text, a newline, then "timeout"; a null detail is appended as the text
            // null.
            case 6005: {
                return this.context.getResources().getString(messageId) + "\n" + detail;
            }
            case 7001: {
                messageId = R.string.NEWAPK_NONEXIST;
                break;
            }
            case 7002: {
                messageId = R.string.NEWAPK_INVALID;
                break;
            }
        }
        return this.context.getResources().getString(messageId);
    }

    /**
     * Fills the error panel for a code plus optional detail and plays its entrance animation; a
     * non-null detail is turned into text with toString before the lookup.
     */
    public final void showError(final int code, final Object detail) {
        // While an error is already on screen, later errors are dropped and the first message stays.
        if (this.errorLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        // The spinner is stopped and hidden before the panel appears.
        this.hideSpinner();
        this.errorLayout.setVisibility(View.VISIBLE);
        if (detail == null) {
            this.errorMessageText.setText(this.getErrorText(code, null));
        } else {
            this.errorMessageText.setText(this.getErrorText(code, detail.toString()));
        }
        // Renders the localized error_code label followed by the number in parentheses, for
        // example the label then (4004).
        this.errorCodeText.setText(String.format("%s (%d)", this.context.getResources().getString(R.string.error_code), code));
        // Because errorState is set to 0 right before the check, the retry listener below is the
        // one installed.
        this.errorState = 0;
        if (this.errorState == 0) {
            this.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The panel hides on every click, even when there is no version manager and
                    // nothing is retried.
                    ErrorOverlay.this.errorLayout.setVisibility(View.INVISIBLE);
                    // Resets the failure counter before any retry begins.
                    AppUtils.resetFailCount();
                    VersionManager versionManager = UpdateChecker.getInstance().versionManager;
                    if (versionManager != null) {
                        // Stops running download threads, zeroes the bar and percent and drops
                        // queued work before a step restarts; the empty message leaves the
                        // previous message text in place.
                        ThreadCanceller.cancelAll();
                        ErrorOverlay.this.updateProgress(0, "");
                        ErrorOverlay.this.pendingQueue.clear();
                        ErrorOverlay.this.shownProgressId = 0;
                        // retry the step that failed last
                        if (GlobalConfig.loadStatus == StatusCodes.LoadStatus.Versoin_Download_Failed) {
                            Logger.info("配置文件下载失败，重新下载");
                            versionManager.downloadServerConfig(versionManager.serverUrl);
                            return;
                        }
                        if (GlobalConfig.loadStatus == StatusCodes.LoadStatus.sourceAPK_Unzip_Failed) {
                            // Restarts reuse settings already held elsewhere: the server config's
                            // showUpdateDialog here, and each task's own field in the calls below.
                            BaseUpdateTask.getTask(SoftUpdateManager.class).unzipSourceApk(versionManager.serverConfig.showUpdateDialog);
                            return;
                        }
                        if (GlobalConfig.loadStatus == StatusCodes.LoadStatus.so_Load_Failed) {
                            BaseUpdateTask.getTask(SoLibUpdateTask.class).startSoUpdate();
                            return;
                        }
                        if (GlobalConfig.loadStatus == StatusCodes.LoadStatus.androidAssest_failed) {
                            BaseUpdateTask.getTask(SoftUpdateManager.class).startUpdate();
                            return;
                        }
                        if (GlobalConfig.loadStatus == StatusCodes.LoadStatus.dex_Load_Failed) {
                            BaseUpdateTask.getTask(DexUpdateTask.class).startLoadDex();
                            return;
                        }
                        if (GlobalConfig.loadStatus == StatusCodes.LoadStatus.NecessaryRes_Load_Failed) {
                            final NecessaryResUpdater updateTask = BaseUpdateTask.getTask(NecessaryResUpdater.class);
                            updateTask.startUpdate(updateTask.showUnzipProgress);
                            return;
                        }
                        if (GlobalConfig.loadStatus == StatusCodes.LoadStatus.apkInstallFailed) {
                            BaseUpdateTask.getTask(ApkUpdater.class).showProgressDialog();
                            return;
                        }
                        if (GlobalConfig.loadStatus == StatusCodes.LoadStatus.unzip_reszip_failed) {
                            final ResourceUnzipTask unzipTask = BaseUpdateTask.getTask(ResourceUnzipTask.class);
                            unzipTask.start(unzipTask.notifyOnDone);
                            return;
                        }
                        // A load status that matches none of the checks above ends the process.
                        System.exit(0);
                    }
                }
            });
        }
        else {
            this.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    System.exit(0);
                }
            });
        }
        // Scales from nothing to full size around the panel's centre while fading in, over 300 ms.
        final ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        final AnimationSet set = new AnimationSet(true);
        set.addAnimation(scaleAnimation);
        set.addAnimation(alphaAnimation);
        set.setDuration(300L);
        this.errorLayout.startAnimation(set);
    }

    /**
     * Switches to the content layout, then shows progress. Values above 100 leave the bar and
     * percent unchanged, while values at or below 100, negatives included, are written as given,
     * so 42 shows 42%. The message replaces the text only when it is non-null and non-empty.
     */
    public final void updateProgress(final int progress, final String message) {
        this.showProgressLayout();
        if (progress <= 100) {
            this.progressBar.setProgress(progress);
            this.percentText.setText(progress + "%");
        }
        if (this.messageText != null && message != null && !message.isEmpty()) {
            this.messageText.setText(message);
        }
    }

    public final void showSpinner() {
        // Spins only once the launcher is ready while SharedFlag.pendingErrorCode is 0 or less.
        if (GlobalConfig.isReady && SharedFlag.pendingErrorCode <= 0) {
            this.spinnerImage.setVisibility(View.VISIBLE);
            // One full turn per second around the centre, repeating forever and restarting each
            // turn, at constant speed.
            final RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            rotateAnimation.setDuration(1000L);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setFillAfter(true);
            this.spinnerImage.startAnimation(rotateAnimation);
        }
    }

    /**
     * Clears the view's animation so the infinite rotation started by showSpinner stops, then
     * hides the image while keeping its layout space.
     */
    public final void hideSpinner() {
        this.spinnerImage.clearAnimation();
        this.spinnerImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Acts only while the content layout is hidden: it then shows that layout with the spinner and
     * the progress sub-layout hidden. Once the layout is visible, the repeated calls from
     * updateProgress change nothing.
     */
    public final void showProgressLayout() {
        if (this.contentLayout.getVisibility() != View.VISIBLE) {
            Logger.debug("显示加载界面");
            this.spinnerImage.setVisibility(View.INVISIBLE);
            this.progressLayout.setVisibility(View.INVISIBLE);
            this.contentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a dialog that back press or an outside touch cannot cancel, whose only button
     * dismisses it and ends the process. Its message and button label are looked up by resource
     * name at runtime, and any exception, such as a name with no matching resource, is swallowed
     * so no dialog appears.
     */
    public final void showNoExitDialog() {
        try {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.context);
            alertDialog.setMessage(this.context.getString(this.context.getResources().getIdentifier("config_file_no_exit", "string", this.context.getPackageName())));
            alertDialog.setPositiveButton(this.context.getString(this.context.getResources().getIdentifier("confirm", "string", this.context.getPackageName())), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int n) {
                    dialogInterface.dismiss();
                    System.exit(0);
                }
            });
            final Dialog dialog = alertDialog.create();
            dialog.setCancelable(false);
            dialog.show();
        }
        catch (Exception ex) {}
    }
}

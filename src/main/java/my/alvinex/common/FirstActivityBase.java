/*
 * Launcher activity base that goes fullscreen, asks for storage and phone-state permissions, then
 * hands control to the subclass's EnterGame. Screens opened for a result report back through
 * onActivityResult. Code 1 reruns the permission check, and 100 rechecks install permission on the
 * running APK update task. Code 101 marks a cancelled unknown-app install, so the next onResume
 * shows a blocking failure dialog two seconds later. Permission results are passed to
 * PermissionUtils, and onDestroy dismisses that dialog and stops the update checker's receiver.
 */
package my.alvinex.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.List;

import my.alvinex.common.update.UpdateChecker;
import my.alvinex.common.update.manager.ApkUpdater;
import my.alvinex.common.update.manager.engine.BaseUpdateTask;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.Logger;
import my.alvinex.common.permission.PermissionCallback;
import my.alvinex.common.permission.PermissionUtils;

public abstract class FirstActivityBase extends Activity {

    /**
     * Read by CheckPermissions during onCreate, so a subclass must change it before calling
     * super.onCreate.
     */
    public String[] PrivacyPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    private List<String> permissionList = null;
    /**
     * Read only once, in onCreate; onWindowFocusChanged applies fullscreen whatever this holds.
     */
    public boolean isOnCreateFullScene = true;
    public boolean needReqPermission = true;
    /**
     * Set on a return with request code 101 and cleared by the next onResume, so each such return
     * shows the failure dialog at most once.
     */
    boolean beginInstallNewApk = false;

    public abstract void EnterGame();

    private AlertDialog dialog;

    private void showDialogTipApkInstanllFailed() {
        // Kept in a field so onDestroy can dismiss it rather than leak its window.
        dialog = new AlertDialog.Builder(this)
                .setTitle("更新失败")
                .setMessage("应用安装失败，请手动重启应用后再试")
                .setNegativeButton("退出", (dialog, which) -> {
                    // The dialog cannot be cancelled, so killing the process is the only way out.
                    android.os.Process.killProcess(android.os.Process.myPid());
                })
                .setCancelable(false)//让对话框点击dialog框外也不能取消
                .show();

    }

    /**
     * 检查是否通过权限
     */
    public void CheckPermissions() {

        // When false, the game is entered at once with no permission request.
        if (needReqPermission) {

            // Request code 1 is also the code onActivityResult answers by running this check
            // again.
            PermissionUtils.getInstance().requestPermissions(this, PrivacyPermissions, 1, new PermissionCallback() {
                @Override
                public void onGranted() {
                    EnterGame();
                }
            });
        } else {
            EnterGame();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // Running the whole check again picks up a permission granted on the screen just
                // closed.
                CheckPermissions();
                break;
            case 100:
                // Both guards skip the recheck when there is no checker instance or no APK update
                // task.
                if (UpdateChecker.getInstance() != null) {
                    if (BaseUpdateTask.getTask(ApkUpdater.class) != null) {
                        BaseUpdateTask.getTask(ApkUpdater.class).checkInstallPermission();
                    }
                }
                break;
            case 101:
                Logger.logEvent("REQUEST_CODE_UNKNOWN_APP_CANCEL");
                // Only a flag is set here; the dialog waits for onResume, when this activity is
                // back in front.
                beginInstallNewApk = true;
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isOnCreateFullScene) {
            AppUtils.applyFullscreen(this);
        }

        CheckPermissions();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
        }
        UpdateChecker.getInstance().stopReceiver();
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (beginInstallNewApk) {
            beginInstallNewApk = false;
            // The 2000 ms delay runs on this thread's looper, and the isFinishing check drops the
            // dialog if the activity is closing by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Not on a screen that has finished meanwhile.
                    if (!isFinishing()) {
                        showDialogTipApkInstanllFailed();
                    }

                }
            }, 2000);

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fullscreen is applied again each time the window regains focus, not only in onCreate.
        if (hasFocus) {
            AppUtils.applyFullscreen(this);
        }
    }
}

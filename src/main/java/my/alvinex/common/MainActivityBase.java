/*
 * Base for the main game activity. onCreate sets update mode 2, initialises the parent, goes
 * fullscreen, runs the subclass's setup, schedules the resource unzip task, starts watching for a
 * display cutout and binds the screen-record service. Query methods return values from
 * GlobalConfig, the unzip task or display metrics. Results go to the game through sendCallback
 * under keys such as IsCanScreenRecord, RefreshAdapt and IsCompleteSwitch. Recording state in
 * isRecord is shared by the toggle, the capture result, the error listener and onUserLeaveHint.
 * The notch width in notchHeight is filled by inset listeners and reported by GetMobileConfig.
 */
package my.alvinex.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import my.alvinex.common.base.SystemMethod;
import my.alvinex.common.config.GlobalConfig;
import my.alvinex.common.screenRecord.ScreenRecordHelper;
import my.alvinex.common.screenRecord.ScreenRecordService;
import my.alvinex.common.update.manager.ApkUpdater;
import my.alvinex.common.update.manager.ResourceUnzipTask;
import my.alvinex.common.update.manager.engine.BaseUpdateTask;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.file.AssetCopier;
import my.alvinex.common.permission.PermissionCallback;
import my.alvinex.common.permission.PermissionUtils;

import org.json.JSONObject;

public abstract class MainActivityBase extends SystemMethod {
    /**
     * onActivityResult treats results with this code as the answer to the screen-capture request.
     */
    public static final int RECORD_REQUEST_CODE = 101;
    /**
     * Set when the record service is bound and nulled after unbinding in onDestroy, so it is
     * unbound at most once.
     */
    private ServiceConnection mServiceConnection;

    /**
     * Larger of the left and right safe insets once a cutout with bounding rects is seen; 0 means
     * none found yet, which keeps getNotchParams listening.
     */
    int notchHeight = 0;
    private boolean isRecord = false;

    /**
     * isRecord flips before the helper call. A declined capture request resets it in
     * onActivityResult, a recording stopped on its own in recordListener, leaving the screen in
     * onUserLeaveHint.
     */
    public void StartOrStopScreenRecord() {
        if (isRecord) {
            isRecord = false;
            ScreenRecordHelper.stopRecord(this);
        } else {
            isRecord = true;
            ScreenRecordHelper.startRecord(this);
        }
    }


    /**
     * A helper error clears isRecord so the next toggle starts recording again, and reports 2, the
     * same value a declined capture request sends.
     */
    private ScreenRecordHelper.RecordListener recordListener = new ScreenRecordHelper.RecordListener() {
        @Override
        public void onError(String errorMeg) {
            Toast.makeText(MainActivityBase.this, errorMeg, Toast.LENGTH_SHORT).show();
            isRecord = false;
            sendCallback("IsCanScreenRecord", "2");
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the unknown-apps settings screen of an APK update, as on the launcher.
        if (requestCode == 100) {
            BaseUpdateTask.getTask(ApkUpdater.class).checkInstallPermission();
        }
        if (requestCode == RECORD_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Success is reported before handleResult, so the game receives 1 even if
                // handleResult throws, in which case the exception is only printed.
                sendCallback("IsCanScreenRecord", "1");
                try {
                    ScreenRecordHelper.handleResult(resultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                isRecord = false;
                sendCallback("IsCanScreenRecord", "2");
                Toast.makeText(this, "拒绝录屏", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Replaces the decor view's inset listener set by getNotchParams, but only on Android
            // P and later. Unlike that one, it recomputes notchHeight on every inset pass and
            // pushes the new config to the game.
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    DisplayCutout displayCutout = insets.getDisplayCutout();

                    if (displayCutout == null) {
                        return insets;
                    }

                    int left = displayCutout.getSafeInsetLeft(); // 安全区域距离屏幕左边的距离 SafeInsetLeft:
                    int right = displayCutout.getSafeInsetRight(); // 安全区域距离屏幕右部的距离 SafeInsetRight:
                    int top = displayCutout.getSafeInsetTop(); // 安全区域距离屏幕顶部的距离 SafeInsetTop:
                    int bottom = displayCutout.getSafeInsetBottom(); // 安全区域距离屏幕底部的距离 SafeInsetBottom:

                    List<Rect> rects = displayCutout.getBoundingRects();
                    if (rects == null || rects.size() == 0) {
                        Log.e("TAG", "不是刘海屏");
                    } else {
                        // Only the side insets count: left 0 and right 90 give 90, and top and
                        // bottom are read but unused.
                        notchHeight = Math.max(left, right);
                    }

                    // Sent even when no cutout rects exist, so the game gets fresh real width and
                    // height after each change.
                    sendCallback("RefreshAdapt", MainActivityBase.this.GetMobileConfig());

                    return insets;
                }
            });
        }
    }

    public abstract void login();

    public abstract void login(String data);

    public abstract void pay(String data);

    public abstract void submitExtendData(String data);

    public abstract void logout();

    public abstract void logoutAccount();

    public abstract void changeAccount();

    public abstract void initOnCreate();

    public int getGameVersion() {
        return 2;
    }

    @TargetApi(3)
    public void restartApplication(String reBootMsg) {
        // Launch intent of this same package, tagged with a REBOOT extra.
        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.putExtra("REBOOT", "reboot");

        PendingIntent restartIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // The alarm fires 10 ms after now and launches the intent; the process is killed straight
        // after, so the launch starts a new process.
        mgr.set(AlarmManager.RTC,
                System.currentTimeMillis() + 10, restartIntent); // 重启应用
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void getNotchParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Returns once a width is known, so a repeat call installs no second listener.
            if (notchHeight != 0) {
                return;
            }
            //获取View
            View decorView = getWindow().getDecorView();
            decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    DisplayCutout displayCutout = insets.getDisplayCutout();

                    // Once a width is stored, later inset passes return at once, unlike the
                    // listener in onConfigurationChanged.
                    if (displayCutout == null || notchHeight != 0) {
                        return insets;
                    }

                    int left = displayCutout.getSafeInsetLeft(); // 安全区域距离屏幕左边的距离 SafeInsetLeft:
                    int right = displayCutout.getSafeInsetRight(); // 安全区域距离屏幕右部的距离 SafeInsetRight:
                    int top = displayCutout.getSafeInsetTop(); // 安全区域距离屏幕顶部的距离 SafeInsetTop:
                    int bottom = displayCutout.getSafeInsetBottom(); // 安全区域距离屏幕底部的距离 SafeInsetBottom:

                    Log.e("TAG", "安全区域距离屏幕左边的距离 SafeInsetLeft:" + String.valueOf(left));
                    Log.e("TAG", "安全区域距离屏幕右部的距离 SafeInsetRight:" + String.valueOf(right));
                    Log.e("TAG", "安全区域距离屏幕顶部的距离 SafeInsetTop:" + String.valueOf(top));
                    Log.e("TAG", "安全区域距离屏幕底部的距离 SafeInsetBottom:" + String.valueOf(bottom));


                    List<Rect> rects = displayCutout.getBoundingRects();
                    if (rects == null || rects.size() == 0) {
                        Log.e("TAG", "不是刘海屏");
                    } else {
                        notchHeight = Math.max(left, right);
                        Log.e("TAG", "刘海屏数量:" + rects.size() + "  notchHeight=" + notchHeight);
                        for (Rect rect : rects) {
                            Log.e("TAG", "刘海屏区域：" + rect);
                        }
                    }
                    return insets;
                }
            });

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getCommonLibVersion reports this value.
        GlobalConfig.updateMode = 2;
        super.init();
        AppUtils.applyFullscreen(this);
        initOnCreate();
        // The unzip starts 100 ms later on this thread's looper, after onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseUpdateTask.getTask(ResourceUnzipTask.class).start(false);
            }
        }, 100);

        // The inset listener is installed before the first layout, so the cutout is read when
        // insets are first applied.
        getNotchParams();

        // The helper is initialised before binding; the service object only reaches it later, in
        // onServiceConnected.
        ScreenRecordHelper.init(this);
        startScreenRecordService();

    }

    @Override
    public void onDestroy() {
        // Recording is stopped before the service is unbound.
        ScreenRecordHelper.stopRecord(MainActivityBase.this);
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        // Cleared first so the next toggle starts recording rather than stopping it.
        isRecord = false;
        ScreenRecordHelper.stopRecord(MainActivityBase.this);
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            AppUtils.applyFullscreen(this);
        }
    }

    // Removes the old resource folders; each further one only after the previous delete succeeded
    private void checkAndDelOldDir() {
        String commonResPath = AppUtils.getDataPath(this) + "/CommonRes";
        File commonResDir = new File(commonResPath);
        boolean deleted;
        // A missing CommonRes folder counts as not deleted, so the other two folders are then left
        // in place.
        if (commonResDir.exists()) {
            deleted = AssetCopier.deleteDir(commonResDir);
        } else {
            deleted = false;
        }
        if (deleted) {
            String hjResPath = AppUtils.getDataPath(this) + "/IndependentRes_HJ";
            File hjResDir = new File(hjResPath);
            // If IndependentRes_HJ is absent, deleted stays true from the first step and the WZ
            // folder is still tried.
            if (hjResDir.exists()) {
                deleted = AssetCopier.deleteDir(hjResDir);
            }
        }
        if (deleted) {
            String wzResPath = AppUtils.getDataPath(this) + "/IndependentRes_WZ";
            File wzResDir = new File(wzResPath);
            if (wzResDir.exists()) {
                AssetCopier.deleteDir(wzResDir);
            }
        }
    }

    private void startScreenRecordService() {
        // Disconnection is ignored, so the helper is not told that the service went away.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ScreenRecordService service = ((ScreenRecordService.LocalBinder) binder).getService();
                ScreenRecordHelper.setService(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE creates the service if needed; the listener is attached right after the
        // bind request, before the connection arrives.
        bindService(new Intent(this, ScreenRecordService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        ScreenRecordHelper.setRecordListener(recordListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions);
    }

    public String getVerifiedStatus() {
        return "";
    }

    public String getCurABI() {
        return GlobalConfig.cpuAbi;
    }

    public String getApplicationName() {
        return this.getPackageName();
    }

    public String getVersionCode() {
        return GlobalConfig.apkVersion;
    }

    public int getCommonLibVersion() {
        return GlobalConfig.updateMode;
    }

    public String getCurAPKVersion() {
        return GlobalConfig.apkVersion;
    }

    /**
     * Share is looked up with an (int, String) signature and every other name with no parameters.
     * getMethod finds only public methods, inherited ones included, and never returns null, so the
     * result is true when found and false through the catch.
     */
    public boolean IsContainsMethod(String MethodName) {

        Method getMethod;

        try {
            if ("Share".equals(MethodName)) {
                getMethod = getClass().getMethod(MethodName, int.class, String.class);
            } else {
                getMethod = getClass().getMethod(MethodName);
            }
        } catch (NoSuchMethodException e) {
            return false;
        }
        return getMethod != null;

    }

    public int CheckAssestUnZiping() {
        // Unzip count held in the unzip task's local version record.
        return BaseUpdateTask.getTask(ResourceUnzipTask.class).localVersion.unzipCount;

    }

    public String CheckAssestVersion() {

        // Returns the string 1 while an unzip is pending and -1 otherwise.
        if (BaseUpdateTask.getTask(ResourceUnzipTask.class).hasPendingUnzip()) {
            return "1";
        } else {
            return "-1";
        }
    }

    public String getDefaultPackageName() {
        return GlobalConfig.buildTag;
    }

    /**
     * Real metrics cover the full display including system bar areas, giving e.g.
     * {"realWidth":2340,"realHeight":1080,"notchHeight":90}. A failed put is swallowed and leaves
     * that key out.
     */
    public String GetMobileConfig() {
        JSONObject jsonObject = new JSONObject();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        try {
            jsonObject.put("realWidth", dm.widthPixels);
            jsonObject.put("realHeight", dm.heightPixels);
            jsonObject.put("notchHeight", notchHeight);
        } catch (Exception e) {
        }

        return jsonObject.toString();
    }

    public void GetServerVersionURL() {
    }

    public String GetServerConfigData() {
        return GlobalConfig.serverConfigData;
    }

    public void Transferred() {
    }

    public void SendToken(String token) {
    }

    public void loginServer(String callback) {

    }

    public void showBindPhonePage(String callback) {

    }

    public void CreateRole(String rolename) {

    }

    public void enterGame(String gamename) {
    }

    public void startGameCenter() {
    }

    public void killProcess() {
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
        }
    }

    public void submitmyBuyData(String data) {
    }

    /**
     * Returns the current grant state at once. When it is missing, RECORD_AUDIO is requested with
     * code 3 and false is returned; the empty callback means a later grant is only seen on the
     * next call.
     */
    public boolean reqAudioPermission() {

        PermissionUtils permissionUtils = PermissionUtils.getInstance();

        boolean hasAudioPermition = permissionUtils.checkPermissions(this, android.Manifest.permission.RECORD_AUDIO);

        if (!hasAudioPermition) {
            String[] PrivacyPermissions = new String[]{android.Manifest.permission.RECORD_AUDIO};
            PermissionUtils.getInstance().requestPermissions(MainActivityBase.this, PrivacyPermissions, 3, new PermissionCallback() {
                @Override
                public void onGranted() {
                }
            });
        }
        return hasAudioPermition;
    }

    public boolean CheckInstall(String packageName) {
        return false;
    }

    public void selectVersion(int index) {
        // Reports completion at once with an empty payload; index is not used.
        sendCallback("IsCompleteSwitch", "");

    }
}

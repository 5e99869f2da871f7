/*
 * Top layer of the activity chain, answering device queries: OS and API level, installed packages,
 * memory figures, display cutout, Wi-Fi, battery, telephony id, status bar height, permissions and
 * OpenGL ES version. init() must run first. It creates the MemoryMonitor and Pid that the memory
 * and package methods rely on, caches the TelephonyManager, keeps the screen on and registers the
 * battery receiver. That receiver both stores the level and pushes it as JSON through
 * EventReporter. Before init the memory methods return 0 or false, and getBattery returns -1.
 */
package my.alvinex.common.base;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.LinkedList;
import java.util.List;

import my.alvinex.common.config.GlobalConfig;
import my.alvinex.common.event.EventReporter;
import my.alvinex.common.util.DeviceInfo;
import my.alvinex.common.util.Logger;
import my.alvinex.common.util.MemoryMonitor;
import my.alvinex.common.util.PackageEntry;
import my.alvinex.common.util.PackageLister;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemMethod extends OldMethod{
    /**得到系统版本*/
    public String getSystemVersion() {
        return DeviceInfo.getOsVersion();
    }
    /**当前安卓版本*/
    public int getSelfAPI() {
        return Build.VERSION.SDK_INT;
    }
    /**按包名在已安装应用中检查*/
    public int CheckProgress(String packageName){
        // Before init memoryUtility is null and the answer is 0; otherwise
        // MemoryMonitor.containsPackage checks the name against the full installed list.
        List<PackageEntry> getInstallApps = PackageLister.getInstalledApps(getPackageManager());
        if(memoryUtility !=null){
            return memoryUtility.containsPackage(packageName,getInstallApps);
        }
        return 0;
    }

    /**
     * Own process id, filled by init from MemoryMonitor and used by GetProcessMemoryInfo.
     */
    public int Pid;
    MemoryMonitor memoryUtility;
    /**得到系统可用内存*/
    public long SystemAvaialbeMemorySize() {
        if(memoryUtility == null){
            return 0;
        }
        return memoryUtility.getAvailableMemory();
    }
    /**得到系统总内存*/
    public long GetSystemeMemoryTotalSize() {
        if(memoryUtility == null){
            return 0;
        }
        return MemoryMonitor.readTotalMemory();
    }
    /**当前App所使用的内存信息*/
    public long GetProcessMemoryInfo() {
        if(memoryUtility == null){
            return 0;
        }
        return memoryUtility.getProcessDalvikDirty(Pid);
    }
    /**当前App是否是低内存警告*/
    public boolean isLowMemory() {
        if(memoryUtility == null){
            return false;
        }
        return memoryUtility.isLowMemory();
    }
    /**系统可用内存减去低内存阈值（KB）*/
    public long getMemoryLimitResidue() {
        // Refreshes the shared memoryInfo and returns available minus threshold in KB. With
        // 314572800 bytes free and a 209715200 threshold the result is 102400; it turns negative
        // once free memory drops below the threshold.
        if(memoryUtility == null){
            return 0;
        }
        if(memoryUtility.activityManager == null){
            return 0;
        }
        memoryUtility.activityManager.getMemoryInfo(memoryUtility.memoryInfo);
        return (memoryUtility.memoryInfo.availMem - memoryUtility.memoryInfo.threshold) / 1024L;
    }
    /**系统低内存阈值（KB）*/
    public long getMemoryThreshold() {
        if(memoryUtility == null){
            return 0;
        }
        if(memoryUtility.activityManager == null){
            return 0;
        }
        // Refreshes memoryInfo first so the threshold is current, then converts bytes to KB.
        memoryUtility.activityManager.getMemoryInfo(memoryUtility.memoryInfo);
        return memoryUtility.memoryInfo.threshold / 1024L;
    }
    /**当前设备是否有刘海屏*/
    public boolean DisplayCutout() {
        // From API 28 the answer comes from the decor view's root insets. Below that, a
        // manufacturer-specific check is chosen by name, and any other or missing manufacturer
        // gives false.
        if (Build.VERSION.SDK_INT >= 28){
            WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout != null){
                return true;
            }
        }else{
            String manufacturer = Build.MANUFACTURER;
            if(manufacturer !=null &&  ! manufacturer.isEmpty()){
                if(manufacturer.equalsIgnoreCase("HUAWEI")){
                    return DeviceInfo.hasHuaweiNotch(this);
                }else if(manufacturer.equalsIgnoreCase("xiaomi")){
                    return DeviceInfo.hasMiuiNotch();
                }else if(manufacturer.equalsIgnoreCase("oppo")){
                    return this.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
                }else if(manufacturer.equalsIgnoreCase("vivo")){
                    return DeviceInfo.hasFtNotch();
                }
            }
        }
        return false;
    }
    /**检测WIFI是否连接*/
    public int isWifiConnect() {
        // Any exception while querying Wi-Fi state reports 0, just as a disconnected Wi-Fi does.
        try {
            ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            return wifi?1:0;
        } catch (Exception e) {
            return 0;
        }
    }
    /**得到语音版本*/
    public int getVoiceVersion() {
        return GlobalConfig.minUpdateLevel;
    }
    /**得到电量相关接口*/
    int intLevel = -1;
    int intScale;
    private BroadcastReceiver mBatInfoReveiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Defaults of 0 for level and 100 for scale apply when the intent lacks them. The
                // pair is sent unscaled, so the receiver of the event must divide level by scale
                // itself.
                intLevel = intent.getIntExtra("level", 0);
                intScale = intent.getIntExtra("scale", 100);
                JSONObject json = new JSONObject();
                try {
                    json.put("intLevel", intLevel);
                    json.put("intScale", intScale);
                    EventReporter.send(EventReporter.BATTERY_CALLBACK, json.toString());

                } catch (JSONException e) {
                    Logger.log("通知电量json数据格式异常", e);
                }
            }
        }
    };
    @SuppressLint("MissingPermission")
    public String getDeviceId_2(){
        try {
            // Fetches the TelephonyManager lazily when init has not cached it; any exception gives
            // an empty string.
            if(tm ==null){
                tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            }
            return tm.getDeviceId();
        } catch (Exception e) {
        }
        return "";
    }
    /**得到电量*/
    public int getBattery() {
        // Raw level, not a percentage; dividing by intScale gives the fraction.
        return intLevel;
    }
    /**得到设备型号*/
    public String getSystemModel() {
        return DeviceInfo.getModel();
    }
    /**得到当前系统语言*/
    public String getSystemLanguage(){
        return DeviceInfo.getSystemLanguage();
    }
    /**得到当前设备品牌*/
    public String getDeviceBrand() {
        return DeviceInfo.getBrand();
    }
    /**初始化接口*/
    @Override
    public void init(){
        // MemoryMonitor must be built before Pid is read from it. The battery broadcast is sticky,
        // so the receiver gets the current level right after registration.
        super.init();
        tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        memoryUtility = new MemoryMonitor(this);
        Pid = memoryUtility.getOwnPid();
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            registerReceiver(mBatInfoReveiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception e) {
        }
    }
    @Override
    public void onDestroy() {
        // Unregisters the battery receiver before the superclass teardown, pairing the
        // registration made in init.
        unregisterReceiver(mBatInfoReveiver);
        super.onDestroy();
    }
    /**获取状态栏高度*/
    public int getStatusBarHeight(){
        // getIdentifier returns 0 when the framework dimen is absent, which yields a height of 0
        // pixels.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public int checkSHSelfPermission(String permissions){
        return ContextCompat.checkSelfPermission(this, permissions);
    }

    public void requestSHPermissions(String permission) {
        List<String> ss = new LinkedList<String>();
        ss.add(permission);
        String[] xx = new String[ss.size()];
        // The single permission is wrapped in an array and requested with the fixed request code
        // 321, which the permission result callback receives back.
        ActivityCompat.requestPermissions(this, ss.toArray(xx), 321);
    }


    TelephonyManager tm;

    /**
     * 得到OpenGL ES 版本
     * */
    public int GetDeviceConfigurationInfo(){
        ActivityManager manager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = manager.getDeviceConfigurationInfo();
        if(info != null){
            // reqGlEsVersion packs the major version into the upper 16 bits and the minor into the
            // lower, e.g. 0x00030002 for 3.2. The method returns 0 when no configuration info is
            // returned.
            return info.reqGlEsVersion;
        }else{
            return 0;
        }
    }
}

/*
 * Gathers device environment facts into JSON objects keyed by single letters: an emulator flag in
 * a, a root flag in b, the CPU ABI in c, and, through addRomInfo, ROM labels in f and g. The
 * synchronous env builds a, b and c from system properties, shell commands and a search of system
 * binary folders. The callback form then, unless the ABI already names x86, binds TattooService
 * and lets its IACheck emulator verdict replace a before calling back. Other helpers look up the
 * MAC address through a chain of sources, return the DeviceId identifier and pass validation to
 * Validator.
 */
package com.u2020.sdk.env;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.u2020.sdk.env.internal.IACheck;
import com.u2020.sdk.env.jni.EnvUtils;
import com.u2020.sdk.env.util.DeviceId;
import com.u2020.sdk.env.util.Shell;
import com.u2020.sdk.env.util.SystemProps;
import com.u2020.sdk.env.util.device.RomChecker;
import com.u2020.sdk.env.util.device.Validator;
import com.u2020.sdk.env.util.mac.MacFallback;
import com.u2020.sdk.env.util.mac.MacSource;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 环境信息采集的入口类
 */
public class Tattoo {


    /**
     * Public and not final, so it starts from EnvBuildConfig.DEBUG but can be changed at run time.
     */
    @Keep
    public static boolean DEBUG = EnvBuildConfig.DEBUG;


    /**
     * 模拟器
     */
    private static final String KEY_EMULATOR = "a";
    /**
     * root
     */
    private static final String KEY_ROOT = "b";
    /**
     * cpu
     */
    private static final String KEY_CPU = "c";

    @SuppressWarnings({"WeakerAccess", "unused"})
    @Keep
    public interface CallBack {
        @Keep
        void onComplete(JSONObject envInfo);
    }

    /**
     * The context is not used; each call runs collectEnvInfo afresh, including its shell commands.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    @Keep
    public static JSONObject env(Context context) {
        return collectEnvInfo();
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @Keep
    public static void env(final Context context, final CallBack callback) {
        // With a null callback nothing is collected or bound.
        if (callback != null) {

            final JSONObject info = env(context);
            // An ABI such as x86 or x86_64 is taken as settled, so the callback fires at once on
            // this thread without the service.
            if (info.optString(KEY_CPU).contains("x86")) {
                callback.onComplete(info);
            } else {
                context.bindService(new Intent(context, TattooService.class), new ServiceConnection() {
                    @Override
                    @Keep
                    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        IACheck service = IACheck.Stub.asInterface(iBinder);
                        // A null service leaves info as collected locally, and it is still
                        // delivered.
                        if (service != null) {
                            try {
                                int isEmulator = service.isEmulator() ? 1 : 0;
                                // The remote verdict overwrites the local one, and a positive
                                // verdict also rewrites c, the key KEY_CPU names, to x86.
                                info.put(KEY_EMULATOR, isEmulator);
                                if (isEmulator == 1) {
                                    info.put("c", "x86");
                                }
                            } catch (RemoteException e) {
                                try {
                                    // The value 2 sets a RemoteException apart from a plain 0 or 1
                                    // verdict.
                                    info.put(KEY_EMULATOR, 2);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The callback runs before this connection unbinds itself.
                        callback.onComplete(info);
                        context.unbindService(this);
                    }

                    @Override
                    @Keep
                    public final void onServiceDisconnected(ComponentName componentName) {

                    }
                }, Context.BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * 是否已root
     *
     * @return 是否已root
     */
    @Keep
    public static boolean isRooted() {

        // Three checks in order, each run only if the previous one found nothing: which su exiting
        // 0, a regular file named su in the system bin or xbin directory, then running su itself.
        boolean root = false;

        root = Shell.exec("which su").code == 0;

        if (!root) {
            root = findFilesNamed(Environment.getRootDirectory() + "/bin/", "su").length() > 0
                    || findFilesNamed(Environment.getRootDirectory() + "/xbin/", "su")
                    .length() > 0;

            if (!root) {
                // An error text of "Permission Denied", for example, becomes "permissiondenied"
                // and counts as root.
                Shell.Result rst = Shell.exec("su");
                // Running su counts as root if it exits 0 or its error, lowercased and with its
                // spaces removed, is exactly "permissiondenied".
                return rst.code == 0
                        || (rst.error != null && rst.error.toLowerCase().replace(" ", "").trim().equals("permissiondenied"));
            }
        }
        return root;
    }
    /**
     * Handed unchanged to Validator.validate by checkValid.
     */
    @Keep
    @WorkerThread
    public interface ValidateCallback {
        @Keep
        void valid(String p);
    }

    @NonNull
    private static JSONObject collectEnvInfo() {

        JSONObject envInfo = new JSONObject();

        try {

            // Each property test skips empty values, then matches lowercase text; a model of
            // "Android SDK built for x86" contains sdk and marks an emulator without the later
            // checks.
            boolean isEmulator = "1".equals(EnvUtils.properties("ro.kernel.qemu")) || /*模拟器*/
                    (!TextUtils.isEmpty(EnvUtils.properties("ro.product.model")) &&
                            EnvUtils.properties("ro.product.model").toLowerCase().contains("sdk")) ||
                    (!TextUtils.isEmpty(EnvUtils.properties("ro.product.manufacturer")) &&
                            EnvUtils.properties("ro.product.manufacturer").toLowerCase().contains("unknown")) ||/*可疑*/
                    (!TextUtils.isEmpty(EnvUtils.properties("ro.product.device")) &&
                            EnvUtils.properties("ro.product.device").toLowerCase().contains("generic"));/*可疑*/

            // The ABI and /proc/cpuinfo checks run only when the property tests found nothing, and
            // the cpuinfo read only when the ABI lacks x86.
            if (!isEmulator) {

                //abi check
                String abi = EnvUtils.properties("ro.product.cpu.abi");

                isEmulator = !TextUtils.isEmpty(abi) && abi.contains("x86");

                if (!isEmulator) {

                    Shell.Result rs = Shell.exec("cat /proc/cpuinfo");

                    // A null shell result gives an empty buffer, which counts as not an emulator.
                    String buffer = rs == null ? "" : rs.output;
                    // The match ignores case, so "Intel" or "AMD" counts too.
                    isEmulator = !TextUtils.isEmpty(buffer) && (buffer.toLowerCase().contains("intel") ||
                            buffer.toLowerCase().contains("amd"));

                }
            }

            envInfo.put(KEY_EMULATOR, isEmulator ? 1 : 0);

            // Root is stored as a boolean, while a holds 1 or 0.
            envInfo.put(KEY_ROOT, isRooted());

            // The raw ABI string is kept, and env with a callback tests it for x86.
            envInfo.put(KEY_CPU, EnvUtils.properties("ro.product.cpu.abi"));

        } catch (JSONException e) {
            // On a JSONException the keys already put are kept and the object is still returned.
            e.printStackTrace();
        }


        return envInfo;
    }

    /**
     * Get mac address
     *
     * @return mac address
     */
    @Keep
    public static String getMacAddress(Context context) {

        // A value counts as missing when it is empty or a substring of "02:00:00:00:00:00", which
        // includes that exact placeholder; the sources are tried as primary, secondary,
        // MacFallback, then the wlan0 sysfs file, and an empty string is returned when none yields
        // a value.
        String mac = MacSource.primary(context);
        if (TextUtils.isEmpty(mac) || "02:00:00:00:00:00".contains(mac)) {
            mac = MacSource.secondary(context);
            if (TextUtils.isEmpty(mac) || "02:00:00:00:00:00".contains(mac)) {
                // Inside this branch the test is already true, so mac becomes an empty string and
                // control reaches the fallbacks below.
                mac = TextUtils.isEmpty(mac) || "02:00:00:00:00:00".contains(mac) ? ""
                        : mac;
            }
        }

        if (TextUtils.isEmpty(mac)) {
            mac = MacFallback.get(context);

            // This test runs the other way round: a fallback value is rejected when it contains
            // the placeholder.
            if (TextUtils.isEmpty(mac) || mac.contains("02:00:00:00:00:00")) {
                mac = Shell.exec("cat /sys/class/net/wlan0/address").output;
            }

        }

        return TextUtils.isEmpty(mac) ? "" : mac;
    }

    /**
     * 设备唯一标识
     *
     * @return 唯一标识
     */
    @Keep
    public static String getDeviceUniqueId(Context context) {
        return DeviceId.get(context);
    }

    /**
     * Adds f, a ROM prefix plus Build.VERSION.INCREMENTAL, and g, a display version, to the given
     * object and returns that same object; any exception is swallowed and leaves the keys written
     * so far.
     */
    @Keep
    public static JSONObject addRomInfo(JSONObject json) {


        try {

            String displayRomVersion = null;
            StringBuilder builder = new StringBuilder();

            boolean isMIUI = RomChecker.isMiui();

            boolean isFlyme = false;

            String emuiVersion = null;

            // isFlyme is assigned only in the else-if condition, so it stays false on MIUI;
            // emuiVersion is read only when neither matched and is reused for g below. For an EMUI
            // value X the prefix is "EMUI-X-".
            if (isMIUI) {
                builder.append("MIUI-");

            } else if ((isFlyme = RomChecker.isFlyme())) {
                builder.append("FLYME-");

            } else {
                //emui
                emuiVersion = SystemProps.get("ro.build.version.emui");
                if (!TextUtils.isEmpty(emuiVersion)) {
                    builder.append("EMUI-");
                    if (!TextUtils.isEmpty(emuiVersion)) {
                        builder.append(emuiVersion).append("-");
                    }
                }
            }

            /*union version*/
            builder.append(Build.VERSION.INCREMENTAL);

            json.put("f", builder.toString());//合并version

            // Each branch leaves displayRomVersion null when the property it needs is empty.
            if (isMIUI) {
                String miuiVersion = SystemProps.get("ro.miui.ui.version.name");
                if (!TextUtils.isEmpty(miuiVersion)) {
                    displayRomVersion = "miui_" + miuiVersion + "_" + Build.DISPLAY;
                }

            } else if (isFlyme) {//flyme
                displayRomVersion = Build.DISPLAY;
            } else {

                String color;
                // color is assigned inside the condition and read only when RomChecker.isOppo() is
                // true and the property is non-empty.
                if (RomChecker.isOppo() && !TextUtils.isEmpty(color = SystemProps.get("ro.build.version.opporom"))) {
                    displayRomVersion = "coloros_" + color + "_" + Build.DISPLAY;
                } else if (!TextUtils.isEmpty(emuiVersion)) {
                    displayRomVersion = emuiVersion + "_" + Build.DISPLAY;

                } else {
                    String vivoBuild = SystemProps.get("ro.vivo.os.build.display.id");
                    String gnVersion;
                    String uiVersionName;
                    if (!TextUtils.isEmpty(vivoBuild) && vivoBuild.toLowerCase().contains(RomChecker.VIVO_KEYWORD)) {
                        String vivoVersion = SystemProps.get("ro.vivo.product.version");
                        if (!TextUtils.isEmpty(vivoVersion)) {
                            displayRomVersion = vivoVersion + "_" + SystemProps.get("ro.vivo.product.version");
                        }

                    } else if (RomChecker.isGnRom() && !TextUtils.isEmpty(gnVersion = SystemProps.get("ro.gn.sv.version"))) {
                        displayRomVersion = Build.DISPLAY + "_" + gnVersion;
                    } else if (RomChecker.isUiVersionRom() && !TextUtils.isEmpty(uiVersionName = SystemProps.get("ro.build.uiversion"))) {
                        displayRomVersion = uiVersionName + "_" + Build.DISPLAY;
                    } else {
                        String euiVersion = SystemProps.get("ro.letv.release.version");
                        if (!TextUtils.isEmpty(euiVersion)) {
                            displayRomVersion = "eui_" + euiVersion + "_" + Build.DISPLAY;
                        }

                    }

                }

            }

            // Build.DISPLAY stands in when no branch produced a value, and g is left out when that
            // is empty too.
            displayRomVersion = TextUtils.isEmpty(displayRomVersion) ? Build.DISPLAY : displayRomVersion;

            if (!TextUtils.isEmpty(displayRomVersion)) {
                json.put("g", displayRomVersion);
            }

        } catch (Exception ignore) {
        }

        return json;

    }

    @Keep
    public static void checkValid(Context context, ValidateCallback callback) {

        Validator.validate(context, callback);


    }


    /**
     * A missing directory or a null listing gives an empty array; the returned array holds {name,
     * path} objects for regular files listed directly in path whose name equals name exactly.
     */
    private static JSONArray findFilesNamed(String path, String name) {

        File dir = new File(path);
        dir.setReadable(true);
        JSONArray list = new JSONArray();
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        String apppath = file.getName();
                        String abpath = file.getAbsolutePath();
                        String filepath = file.getName();
                        try {
                            if (filepath.equals(name)) {
                                JSONObject object = new JSONObject();
                                object.put("name", filepath);
                                object.put("path", abpath);
                                list.put(object);
                            }
                        } catch (Exception e) {
                            // A failure while building an entry returns the matches gathered so
                            // far.
                            return list;
                        }
                    } else {
                        if (file.isDirectory()) {
                            String profix = file.getAbsolutePath();
                            findFilesNamed(profix, name);
                        } else {
                            continue;
                        }
                    }
                }
            }
        }
        return list;
    }

}

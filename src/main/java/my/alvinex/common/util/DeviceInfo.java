/*
 * Reads device identifiers, build properties and the default language, returning an empty string
 * or false instead of throwing when a lookup fails. The three notch checks reach vendor classes by
 * reflection, so on devices without those classes they report false.
 */
package my.alvinex.common.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.Locale;

public final class DeviceInfo {
    /**
     * Chooses the call by API level. Below 23 it returns getDeviceId with no permission check.
     * With READ_PHONE_STATE granted (result 0), 23 to 25 use getDeviceId, 26 to 28 use getImei,
     * and 29 and above get an empty string. A denied permission or any exception also gives an
     * empty string.
     */
    public static String getDeviceId(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return telephonyManager.getDeviceId();
            }
            if (ActivityCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return telephonyManager.getDeviceId();
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    return "";
                }
                return telephonyManager.getImei();
            }
            else {
                return "";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getOsVersion() {
        try {
            return Build.VERSION.RELEASE;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getModel() {
        try {
            return Build.MODEL;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBrand() {
        try {
            return Build.BRAND;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSystemLanguage() {
        try {
            return Locale.getDefault().getLanguage();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean hasFtNotch() {
        try {
            // Calls the static isFeatureSupport with the argument 32; the class object is passed
            // as the receiver, which a static invocation ignores.
            Class<?> clazz = Class.forName("android.util.FtFeature");
            Method method = clazz.getMethod("isFeatureSupport", Integer.TYPE);
            return (Boolean)method.invoke(clazz, 32);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean hasMiuiNotch() {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("getInt", String.class, Integer.TYPE);
            // Reads the ro.miui.notch system property through the hidden getInt with default 0, so
            // only a value of exactly 1 counts as a notch.
            return (Integer)method.invoke(clazz, "ro.miui.notch", 0) == 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads the vendor class through the activity's class loader; a failure returns false without
     * printing a stack trace, unlike the two checks above.
     */
    public static boolean hasHuaweiNotch(Activity activity) {
        try {
            ClassLoader cl = activity.getClassLoader();
            Class<?> mClass = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method method = mClass.getMethod("hasNotchInScreen");
            return (Boolean) method.invoke(mClass);
        } catch (Exception e) {
            return false;
        }
    }
}

/*
 * Single entry point for starting a payment: an app calls create with a Context, then pay with a
 * channel name, a request object and a callback. Only the channel wx h5 proxy pay starts an order
 * service, and only after checking that package com.tencent.mm is installed and that the request
 * is a JSONObject. Problems reach callBack.onFailed as an OrderException with a code. The service
 * is kept so interruptPay can reach it, and switchDebug decides whether the shared Logger prints.
 */
package com.eltator.twsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eltator.logger.AndroidLogAdapter;
import com.eltator.logger.Logger;
import com.eltator.twsdk.order.CallBack;
import com.eltator.twsdk.order.IOrderService;
import com.eltator.twsdk.order.OrderException;
import com.eltator.twsdk.order.wxwap.WxH5OrderService;

import java.util.List;

import org.json.JSONObject;

public class ZFTSdk {

    /**
     * The holder class loads on the first getInstance call, so the instance is built lazily and
     * once, under JVM class-init locking.
     */
    private static class SingletonHolder {
        private static final ZFTSdk instance = new ZFTSdk();
    }
    private IOrderService iOrderService;
    private Context context;

    private ZFTSdk() {
        // Logging starts off until switchDebug(true) is called.
        switchDebug(false);
    }

    public static void create(@NonNull Context context) {
        // Must run before pay, or pay fails with code 10002; a later call replaces the stored
        // context.
        ZFTSdk.getInstance().context = context;
    }

    public static ZFTSdk getInstance() {
        return SingletonHolder.instance;
    }

    private boolean isWXInstalled(Context context) {
        boolean ret = false;
        PackageManager pm = context.getPackageManager();
        // Every installed package is scanned by name; a null list counts as not installed.
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        if (packageInfoList == null) {
            return ret;
        }
        for (int i = 0; i < packageInfoList.size(); i++) {
            String pn = packageInfoList.get(i).packageName;
            if (pn.equals("com.tencent.mm")) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public static void switchDebug(final boolean debug) {
        // The adapter of an earlier call goes, so the last call decides.
        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter() {
            @Override
            public boolean isLoggable(int priority, @Nullable String tag) {
                return debug;
            }
        });
    }

    public void interruptPay() {
        // Acts on the service from the most recent wx h5 proxy pay call, and does nothing before
        // one.
        if (iOrderService != null) {
            iOrderService.interrupt();
        }
    }

    public <T> void pay(@NonNull String order, @NonNull T requestOrder, @NonNull CallBack callBack) {

        if (context == null) {
            callBack.onFailed(new OrderException("context can not be null !", 10002));
            return;
        }
        switch (order) {
            case "wx pay":
            case "wx h5 pay":
            case "ali_pay":
                break;
            case "wx h5 proxy pay":
                if (!isWXInstalled(context)) {
                    callBack.onFailed(new OrderException("wx app is not installed", 10003));
                    return;
                }
                // Stored before the type check, so interruptPay reaches this service even when the
                // request is rejected.
                iOrderService = new WxH5OrderService(callBack, context);
                if (requestOrder instanceof JSONObject) {
                    iOrderService.createOrder(requestOrder);
                } else {
                    callBack.onFailed(new OrderException("class type not match", 10000));
                }
                break;
            default:
                // Any other channel name, matched case-sensitively, ends here.
                callBack.onFailed(new OrderException("nonexistent channel", 10002));
                break;
        }
    }
}

/*
 * Runs the device-id SDK on its own looper thread and reports the three ids it yields, or empty
 * strings, to an IMdidObserver. Once the thread starts, onLooperPrepared builds the handler and
 * queues a search. The search starts a 100 ms tick and calls InitSdk with this object as listener.
 * OnSupport ends the run from any of three sources: the SDK with a supplier, getDeviceIds on
 * listed error codes, or the tick past its limit. It clears the queue and quits the thread before
 * notifying.
 */
package com.eltator.reportbus.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdk;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;
import com.eltator.reportbus.async.observer.IMdidObserver;

public class MdidObserver extends HandlerThread implements IIdentifierListener {
    /**
     * Set to null after an empty result is delivered, so a late OnSupport from the other source
     * reports nothing.
     */
    private IMdidObserver IMdidObserver;
    private Context context;
    /**
     * Timeout budget in ms; the check is strictly greater, so with 100 ms steps it fires on the
     * 21st tick, at a count of 2100, about 2.1 s after the search.
     */
    private final long TIME_LIMIT = 2 * 1000L;
    /**
     * Never reset, so the count runs once per thread.
     */
    private long TIME_COUNT = 0;
    private long TIME_COUNT_UNIT = 100;
    /**
     * Set when InitSdk is called; both the init and the search durations in the logs are measured
     * from it.
     */
    private long startTime = 0;

    public MdidObserver(Context context, IMdidObserver _interface) {
        super("MDID_THREAD");
        this.context = context;
        this.IMdidObserver = _interface;
    }

    /**
     * Null before the looper is ready and after removeMessages, which makes sendMessage a no-op in
     * both states.
     */
    private Handler handler;

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        Log.d("eltator", "MdidObserver thread onLooperPrepared");
        if (this.handler == null) {
            this.handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // Each tick adds one unit and either reschedules itself or ends the search
                        // as a timeout; OnSupport(true, null) has no supplier, so it takes the
                        // empty-result branch.
                        case MSG_TIME_COUNT:
                            TIME_COUNT = TIME_COUNT + (TIME_COUNT_UNIT);
                            if (TIME_COUNT > TIME_LIMIT) {
                                MdidObserver.this.OnSupport(true, null);
                            } else {
                                MdidObserver.this.sendMessage(MSG_TIME_COUNT, TIME_COUNT_UNIT);
                            }
                            break;
                        case MSG_MDID_SEARCH:
                            // The first tick is queued before InitSdk, so the timeout clock starts
                            // with the search; if getDeviceIds ends the run straight away,
                            // removeMessages removes it again.
                            MdidObserver.this.sendMessage(MSG_TIME_COUNT, TIME_COUNT_UNIT);
                            getDeviceIds();
                            break;
                    }
                }
            };
            // Posted with no delay, so the search runs on this thread after onLooperPrepared
            // returns.
            sendMessage(MSG_MDID_SEARCH, 0);
        }
    }

    private void sendMessage(final int what, final long time) {
        if (this.handler != null) {
            this.handler.sendEmptyMessageDelayed(what, time);
        }
    }

    @SuppressLint("NewApi")
    private void removeMessages() {
        if (this.handler != null) {
            // Passing null removes every pending callback and message, including a queued tick.
            this.handler.removeCallbacksAndMessages(null);
            // Clearing the field makes any repeat call skip this block, so quit() runs at most
            // once.
            this.handler = null;
            quit();
            Log.d("eltator", "MdidObserver thread quit");
        }
    }

    private final int MSG_TIME_COUNT = 0x100;
    private final int MSG_MDID_SEARCH = 0x101;

    public void getDeviceIds() {
        Log.d("eltator", "MdidObserver getDeviceIds");
        startTime = System.currentTimeMillis();
        int errorCode = 0;
        // Android P and later use MdidSdkHelper.InitSdk with true as its second argument; earlier
        // versions build an MdidSdk. Either returns an int code and gets this object as
        // IIdentifierListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            errorCode = CallFromReflect(context);
        } else {
            errorCode = DirectCall(context);
        }
        long afterTime = System.currentTimeMillis();
        long offset = afterTime - startTime;

        Log.d("eltator", "MdidObserver return value: " + String.valueOf(errorCode) + ", init offset :" + offset);
        // MdidSdk init error codes: no ids will be delivered
        switch (errorCode) {
            // Codes not listed here fall through, leaving the outcome to the listener callback or
            // the timeout.
            case 1008612:
            case 1008613:
            case 1008611:
            case 1008615:
                OnSupport(false, null);
                break;
        }
    }

    private int CallFromReflect(Context cxt) {
        return MdidSdkHelper.InitSdk(cxt, true, this);
    }

    private int DirectCall(Context cxt) {
        MdidSdk sdk = new MdidSdk();
        return sdk.InitSdk(cxt, this);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier _supplier) {
        // Done first, so no queued tick runs after the result is delivered.
        removeMessages();
        // Ids are delivered only when support is true and a supplier is present; every other case,
        // the timeout included, delivers three empty strings.
        if (isSupport && _supplier != null) {
            String oaid = _supplier.getOAID();
            String vaid = _supplier.getVAID();
            String aaid = _supplier.getAAID();

            StringBuilder builder = new StringBuilder();
            builder.append("support: ").append(isSupport ? "true" : "false").append("\n");
            builder.append("p1: ").append(oaid).append("\n");
            builder.append("p2: ").append(vaid).append("\n");
            builder.append("p3: ").append(aaid).append("\n");

            final String idstext = builder.toString();
            Logger.d("MdidObserver idstext value: " + idstext);

            if (IMdidObserver != null) {
                IMdidObserver.MdidValid(oaid, vaid, aaid);
                long currentTime = System.currentTimeMillis();
                // Time from the InitSdk call to delivery of the ids.
                long offset = currentTime - startTime;
                Log.d("eltator", "MdidObserver search offset: " + offset);
            }
        } else {
            if (IMdidObserver != null) {
                IMdidObserver.MdidValid("", "", "");
                IMdidObserver = null;
            }
        }
    }
}

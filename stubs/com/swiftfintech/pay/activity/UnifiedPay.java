package com.swiftfintech.pay.activity;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the pay service's mini-program return: it logs the call.
 */
public class UnifiedPay {
    public static void sendTag(Activity activity) {
        Log.i("UnifiedPay", "sendTag");
    }
}

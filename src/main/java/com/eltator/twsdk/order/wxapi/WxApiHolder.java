package com.eltator.twsdk.order.wxapi;

import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * Static holder for the shared IWXAPI that WXPayEntryActivity uses to handle intents.
 */
public class WxApiHolder {
    private static IWXAPI api;

    public static IWXAPI getApi() {
        return api;
    }
}

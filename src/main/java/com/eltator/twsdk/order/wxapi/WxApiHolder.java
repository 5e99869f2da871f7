package com.eltator.twsdk.order.wxapi;

import android.content.Context;

import com.eltator.game.sdk.utils.TWHttpUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Static holder for the shared IWXAPI that WXPayEntryActivity uses to handle intents. It is
 * created on first use with the app id of the ELTATOR_WXAPPID meta-data.
 */
public class WxApiHolder {
    private static IWXAPI api;

    public static IWXAPI getApi(Context context) {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context.getApplicationContext(), TWHttpUtils.getStringFromMateData(context, "ELTATOR_WXAPPID"), true);
        }
        return api;
    }
}

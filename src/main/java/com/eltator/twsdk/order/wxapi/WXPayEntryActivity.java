/*
 * Activity that the com.tencent.mm.opensdk API dispatches into: each incoming Intent goes to the
 * shared api from WxApiHolder, which calls back onReq or onResp. A pay response hands its errCode
 * to cn.hardy.bus.a.a().a inside a c tagged pay_result_notice. The activity finishes after every
 * response.
 */
package com.eltator.twsdk.order.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.hardy.bus.c;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        WxApiHolder.getApi(this).handleIntent(getIntent(), this);
    }

    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent.
        setIntent(intent);
        WxApiHolder.getApi(this).handleIntent(intent, this);
    }

    public final void onReq(BaseReq baseReq) {
    }

    public final void onResp(BaseResp baseResp) {
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            cn.hardy.bus.a.a().a(new c("pay_result_notice", Integer.valueOf(baseResp.errCode)));
        }
        Log.v(getClass().getSimpleName(), "onResp");
        finish();
    }

    protected final void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);
    }
}

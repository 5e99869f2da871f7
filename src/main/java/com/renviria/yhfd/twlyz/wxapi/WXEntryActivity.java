/*
 * Receives WeChat SDK callbacks: onCreate hands the launching Intent to an IWXAPI, which calls
 * back onReq or onResp on this activity. A successful response is treated as a login
 * authorization, and its code plus the app id from ELTATOR_WXAPPID meta-data are packed into a
 * JSON string for TencentLoginControl.toGetWXOpenid. Every response, successful or not, ends by
 * finishing the activity.
 */
package com.renviria.yhfd.twlyz.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.sdk.login.tencent.control.TencentLoginControl;
import com.swiftfintech.pay.MainApplication;
import com.swiftfintech.pay.activity.UnifiedPay;
import com.eltator.game.sdk.utils.TWHttpUtils;
import com.eltator.gamesdk.base.CommonFunctionUtils;
import com.eltator.gamesdk.net.status.TwBaseInfo;
import com.eltator.gamesdk.statistics.util.Util;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {


    String loginCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() does not end onCreate, so after sendTag the intent is still handed to the
        // WeChat API below.
        if(MainApplication.MINI_PROGRAM_TAG) {
            finish();
            UnifiedPay.sendTag(this);
        }
        // Signature checking is on; the app id comes from the ELTATOR_WXAPPID meta-data.
        IWXAPI api= WXAPIFactory.createWXAPI(this, TWHttpUtils.getStringFromMateData(this,"ELTATOR_WXAPPID"), true);
        api.handleIntent(getIntent(),this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.e("weixin","aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
        Log.i("weixin", "BaseReq : " + baseReq);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.e("weixin","bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
        Log.i("weixin", "BaseResp : " + baseResp);

        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // The cast relies on successful responses here being SendAuth.Resp, the type that
                // carries the authorization code.
                loginCode=((SendAuth.Resp)baseResp).code;
                String wxLoginParam = getWxLoginParam(loginCode, TWHttpUtils.getStringFromMateData(this,"ELTATOR_WXAPPID"));
                TencentLoginControl.getInstance().toGetWXOpenid(wxLoginParam);
                break;

            default:
                break;
        }

        // Runs for errors and cancellations too, so the activity closes after any response.
        finish();

    }

    /**
     * Sets TwBaseInfo.gTencentLoginType to 2 as a side effect, and reads the device, agent and
     * site values through TwBaseInfo.gContext rather than this activity. Any exception during the
     * puts is printed and the partly filled object is still returned.
     */
    protected String  getWxLoginParam(String code, String appid){
        //{"code" :"123","wx_appid":"456","uuid":"456","agent_id":"","tencent_type":"WX","site_id":0}
        TwBaseInfo.gTencentLoginType = 2;
        JSONObject j=new JSONObject();
        try {
            j.put("code",code);
            j.put("wx_appid",appid);
            j.put("uuid", Util.getDeviceParams(TwBaseInfo.gContext));
            j.put("agent_id", CommonFunctionUtils.getAgentId(TwBaseInfo.gContext));
            j.put("site_id", CommonFunctionUtils.getSiteId(TwBaseInfo.gContext));
            j.put("tencent_type","WX");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("weixin", "loginParam built, wx_appid = " + appid);
        return j.toString();
    }
}

/*
 * Tests screens and hooks of the host app. The agreement activities must load their bundled pages
 * into a WebView and remove it when destroyed. The crash handler must log a crash and then pass it
 * to the handler before it. WeChat answers are delivered the way WeChat sends them, through the
 * open SDK's MMessageActV2, and reach the login and pay entries. The H5 pay screen must report
 * when it has no order. Bus events are checked as log lines under the tag "bus".
 */
package com.eltator.twsdk.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.eltator.twsdk.order.wxapi.WXPayEntryActivity;
import com.eltator.twsdk.order.wxwap.WXH5PayActivity;
import com.renviria.yhfd.twlyz.wxapi.WXEntryActivity;
import com.sdk.login.tencent.control.TencentLoginControl;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.concurrent.atomic.AtomicReference;

import my.alvinex.common.R;
import my.alvinex.common.agreement.PrivacyAgreementActivity;
import my.alvinex.common.agreement.UserAgreementActivity;
import my.alvinex.common.crash.CrashHandler;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HostScreensTest {

    @Test
    public void agreementScreensLoadTheirPagesAndCloseCleanly() {
        ActivityController<PrivacyAgreementActivity> privacy = Robolectric.buildActivity(PrivacyAgreementActivity.class).setup();
        // The page is the first child of the container view.
        WebView page = (WebView) ((FrameLayout) privacy.get().findViewById(R.id.web_view_container)).getChildAt(0);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
        privacy.destroy();
        // After destroy the container is empty, so the WebView was removed from the layout.
        assertEquals(0, ((FrameLayout) privacy.get().findViewById(R.id.web_view_container)).getChildCount());

        ActivityController<UserAgreementActivity> user = Robolectric.buildActivity(UserAgreementActivity.class).setup();
        page = (WebView) ((FrameLayout) user.get().findViewById(R.id.web_view_container)).getChildAt(0);
        assertEquals("file:///android_asset/user_agreement.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void crashIsRecordedThenHandedToThePreviousHandler() throws Exception {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        CrashHandler handler = CrashHandler.getInstance();
        // defaultHandler is replaced by one that records the throwable, so the test can see the
        // hand-on without the previous handler acting on the crash.
        handler.defaultHandler = (thread, ex) -> handedOn.set(ex);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.setUncaughtExceptionHandler(handler);
        thread.start();
        // The uncaught handler runs on the dying thread before it ends, so after join the
        // throwable is already recorded.
        thread.join();
        assertEquals("boom", handedOn.get().getMessage());
        // The log line must carry the very same Throwable object, compared by identity.
        assertTrue(ShadowLog.getLogsForTag("Update").stream().anyMatch(item -> item.throwable == handedOn.get()));
    }

    /**
     * Delivers an answer as WeChat does: an intent to the app package's wxapi entry, resolved
     * through the package manager, whose extras hold the open SDK's response.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T deliverFromWeChat(String entry, BaseResp resp) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        // toBundle writes the response's fields into the extras, the way the open SDK packs them.
        resp.toBundle(extras);
        // The token is added as WeChat's own intents carry it, and the receiving side checks it.
        extras.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        // The target is the wxapi entry under the app's package name.
        args.targetClassName = app.getPackageName() + ".wxapi." + entry;
        args.bundle = extras;
        MMessageActV2.send(app, args);
        // send starts the activity from the application context, so the started intent is read
        // from the Application's shadow.
        Intent delivered = shadowOf((Application) app).getNextStartedActivity();
        // The entry is expected to resolve to a manifest alias. targetActivity names the class
        // behind that alias, which can sit in another package, and that class is built with the
        // delivered intent. An entry that is not an alias leaves targetActivity null, and
        // Class.forName then fails.
        ActivityInfo target = app.getPackageManager().resolveActivity(delivered, 0).activityInfo;
        return Robolectric.buildActivity((Class<T>) Class.forName(target.targetActivity), delivered).setup().get();
    }

    @Test
    public void weChatLoginResponseBuildsTheLoginParameters() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "c0de";
        WXEntryActivity entry = deliverFromWeChat("WXEntryActivity", resp);
        // The login parameters are read back as JSON from lastLoginParam after the entry handled
        // the response.
        JSONObject param = new JSONObject(TencentLoginControl.getInstance().lastLoginParam);
        assertEquals("c0de", param.getString("code"));
        assertEquals("wx0000000000000000", param.getString("wx_appid"));
        assertEquals("WX", param.getString("tencent_type"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weChatPayResponseIsPostedOnTheBus() throws Exception {
        PayResp resp = new PayResp();
        // A pay response with errCode -2 is expected on the bus as "pay_result_notice=-2".
        resp.errCode = -2;
        WXPayEntryActivity entry = deliverFromWeChat("WXPayEntryActivity", resp);
        assertEquals("pay_result_notice=-2", ShadowLog.getLogsForTag("bus").get(0).msg);
        assertTrue(entry.isFinishing());

        // A login response sent to the pay entry posts nothing, so the bus count stays at 1, yet
        // the entry still finishes.
        WXPayEntryActivity other = deliverFromWeChat("WXPayEntryActivity", new SendAuth.Resp());
        assertEquals(1, ShadowLog.getLogsForTag("bus").size());
        assertTrue(other.isFinishing());
    }

    @Test
    public void h5PayWithoutAnOrderReportsMissingArguments() {
        ActivityController<WXH5PayActivity> pay = Robolectric.buildActivity(WXH5PayActivity.class,
                new Intent().putExtra("pay_url", "http://pay.example/h5")).setup();
        // Leaving the screen and coming back brings the activity to its return path. With no
        // request_order extra, it reports code 10002 and finishes.
        pay.pause().stop().restart().start().resume();
        assertEquals("pay_result_notice=10002 args is null", ShadowLog.getLogsForTag("bus").get(0).msg);
        assertTrue(pay.get().isFinishing());
    }
}

package com.eltator.twsdk.order.wxwap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.hardy.bus.c;

import com.eltator.logger.Logger;
import com.eltator.twsdk.model.CodeMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class WXH5PayActivity extends Activity {


    class PayWebViewClient extends WebViewClient {
        private PayWebViewClient() {
        }

        @Override
        public void onLoadResource(WebView webView, String url) {
            super.onLoadResource(webView, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Logger.i("url : " + url);
            if (url.startsWith("weixin://") && !launchedWeChat) {
                launchedWeChat = true;
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                return true;
            }
            // The count is checked before it grows: ten navigations pass, and the eleventh, seen
            // with a count of 10, destroys the WebView and queries the order. Navigations handled
            // above are not counted.
            if (redirectCount >= maxRedirects) {
                if (webView != null) {
                    webView.destroy();
                    queryOrder();
                }
            }
            redirectCount++;
            // The base result leaves the load to the WebView.
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            onPageReady();
        }

        /**
         * This overload exists from API 23; it logs the error code and text and keeps the default
         * handling.
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.w(getClass().getSimpleName(), "onReceivedError:" + error.getErrorCode() + "," + error.getDescription());
            super.onReceivedError(view, request, error);
        }
    }

    private void onPageReady() {
    }

    private void queryOrder() {
        // requestOrder is null when the extra was missing or failed to parse; that case is
        // reported with code 10002.
        if (requestOrder != null) {
            new WxOrderQuery().createOrder(requestOrder);
        } else {
            cn.hardy.bus.a.a().a(new c("pay_result_notice", new CodeMessage(10002, "args is null")));
        }
        // WxOrderQuery works asynchronously, so the activity finishes once the query is only
        // started; its result is passed on from the query's own callback.
        finish();
    }


    /**
     * Navigations allowed before the query path takes over in shouldOverrideUrlLoading.
     */
    private int maxRedirects = 10;
    private int redirectCount;
    private String payUrl;
    private WebView webView;
    private JSONObject requestOrder;
    /**
     * False until the first onResume loads payUrl; restored from the saved state so the page loads
     * once per payment.
     */
    private boolean urlLoaded;
    boolean launchedWeChat;
    protected ProgressDialog loadingDialog = null;

    public void dismissLoading() {
        // Any exception is logged and swallowed; the field is cleared so the next showLoading
        // builds a new dialog.
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog.cancel();
                loadingDialog = null;
            }
        } catch (Exception e) {
            Log.e("ProgressDialog", "dismissMyLoading " + e);
        }
    }

    /**
     * 加圈圈载入动画
     *
     * @param cancelable 是否可被点击取消
     * @param msg        需要显示的讯息
     */
    public void showLoading(boolean cancelable, String msg, Context context) {
        try {

            // Nothing is shown when cancelable is false; otherwise one dialog is created and then
            // reused with a new message.
            if (cancelable) {
                if (loadingDialog == null) {
                    loadingDialog = new ProgressDialog(context);
                    loadingDialog.setCancelable(cancelable);
                }

                loadingDialog.setMessage(msg);
                loadingDialog.show();
            }

        } catch (Exception e) {
            Log.e("ProgressDialog", "showNewLoading " + e);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // 1 is Window.FEATURE_NO_TITLE, which must be requested before any content is set.
        requestWindowFeature(1);
        if (bundle != null) {
            // A saved state means the activity was recreated, so the flag tells onResume whether
            // the pay page was already opened.
            urlLoaded = bundle.getBoolean("flg");
        }

        Intent intent = getIntent();
        if (intent.hasExtra("pay_url")) {
            payUrl = intent.getStringExtra("pay_url");
        }
        if (intent.hasExtra("request_order")) {
            try {
                // A parse failure is reported with code 10000 and leaves requestOrder null, so a
                // later queryOrder also reports 10002.
                requestOrder = new JSONObject(intent.getStringExtra("request_order"));
            } catch (JSONException e) {
                cn.hardy.bus.a.a().a(new c("pay_result_notice", new CodeMessage(10000, e.getMessage())));
            }
        }

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        // Zoom controls are hidden on API 17 only.
        if (Build.VERSION.SDK_INT == 17) {
            settings.setDisplayZoomControls(false);
        }
        settings.setLoadWithOverviewMode(true);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int i = displayMetrics.densityDpi;
        // 120, 160 and 240 are the low, medium and high dpi buckets; any other density keeps the
        // default zoom.
        if (i == 120) {
            settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        } else if (i == 160) {
            settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        } else if (i == 240) {
            settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Scripts run, and they may open windows without a user gesture.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.setWebViewClient(new PayWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
        });
        // The flag is true, so the dialog is shown and the user can cancel it.
        showLoading(true, "正在打开微信", this);
        Log.w(getClass().getSimpleName(), "onCreate");
    }

    protected void onDestroy() {
        super.onDestroy();
        dismissLoading();
        webView.destroy();
    }

    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // 4 is KeyEvent.KEYCODE_BACK; returning true consumes every key event, and only Back acts,
        // by finishing.
        if (i == 4) {
            finish();
        }
        return true;
    }

    public void onLowMemory() {
        super.onLowMemory();
        Log.w(getClass().getSimpleName(), "內存很低，存在回收風險");
    }

    protected void onRestart() {
        super.onRestart();
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
        if (urlLoaded) {
            queryOrder();
        } else {
            urlLoaded = true;
            webView.loadUrl(payUrl);
        }
    }

    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate when the activity is recreated.
        bundle.putBoolean("flg", urlLoaded);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    public void onTrimMemory(int i) {
        super.onTrimMemory(i);
        Log.w(getClass().getSimpleName(), "onTrimMemory：" + i);
    }
}

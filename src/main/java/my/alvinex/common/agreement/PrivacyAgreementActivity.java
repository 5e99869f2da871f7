/*
 * Shows the privacy policy page bundled in the app's assets inside a WebView that is built in code
 * and placed in the layout's container, then detaches and destroys that WebView when the activity
 * is destroyed.
 */
package my.alvinex.common.agreement;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import my.alvinex.common.R;

public class PrivacyAgreementActivity extends Activity {
    private FrameLayout container;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement_privacy);

        container = findViewById(R.id.web_view_container);
        // The WebView is made with the application context and added by hand, so onDestroy can
        // detach it from the container before destroying it.
        webView = new WebView(getApplicationContext());
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(param);
        // A plain WebViewClient keeps link clicks inside this WebView instead of passing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        container.addView(webView);
        webView.loadUrl("file:///android_asset/privacy_policy.html");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        container.removeAllViews();
        webView.destroy();
    }
}

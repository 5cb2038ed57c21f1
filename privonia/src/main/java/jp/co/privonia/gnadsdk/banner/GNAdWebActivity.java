package jp.co.privonia.gnadsdk.banner;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The internal browser: shows the landing page of the extra "URL" in a WebView. Back goes back
 * through the pages it opened, then closes it.
 */
public class GNAdWebActivity extends Activity {
    static final String EXTRA_URL = "URL";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view, not in another browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = getIntent().getStringExtra(EXTRA_URL);
        // A missing or empty URL closes the activity at once; the WebView is already the content
        // view, so onDestroy still destroys it.
        if (url == null || url.length() == 0) {
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The reference is dropped after destroy so the back handler's null check never
            // reaches a destroyed view.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}

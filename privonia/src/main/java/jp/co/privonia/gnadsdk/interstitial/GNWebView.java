package jp.co.privonia.gnadsdk.interstitial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

/**
 * The interstitial's page: a WebView that loads the tag's HTML and tells its load listener when
 * the page has loaded or failed. The page signals its buttons with URLs that the web view's client
 * catches: {@code privonia://interstitial-button?id=<n>} for button n, and
 * {@code privonia://interstitial-close} to close.
 */
public class GNWebView extends FrameLayout {
    private static final String TAG = "GNWebView";
    /**
     * Matched with startsWith, so any query string after it, such as ?id=2, still matches; the
     * close prefix does not begin with this one, so the two checks cannot overlap.
     */
    static final String BUTTON_URL = "privonia://interstitial-button";
    static final String CLOSE_URL = "privonia://interstitial-close";

    public interface GNInterstitialLoadEventListener {
        void onInterstitialReceiveAd();

        void onInterstitialFailReceiveAd(int errorCode, String message);
    }

    private final GNAdLogger log;
    private final WebView webView;
    private String tag;
    private GNInterstitialLoadEventListener loadListener;
    private GNInterstitial.GNInterstitialDialogListener buttonListener;

    @SuppressLint("SetJavaScriptEnabled")
    public GNWebView(Context context, GNAdLogger log, String tag, GNInterstitialLoadEventListener loadListener) {
        super(context);
        this.log = log;
        this.tag = tag;
        this.loadListener = loadListener;
        webView = new WebView(context);
        // JavaScript and DOM storage are on so the tag's scripts can run and navigate to the
        // button URLs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new Client());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setLoadListener(GNInterstitialLoadEventListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * Where the page's buttons are reported while the interstitial is shown.
     */
    void setButtonListener(GNInterstitial.GNInterstitialDialogListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    public void loadTag() {
        log.i(TAG, "loadTag: " + tag);
        // A null base URL gives the HTML no origin for relative links; the call replaces whatever
        // page was loaded before.
        webView.loadDataWithBaseURL(null, tag, "text/html", "UTF-8", null);
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Read into a local once, so the null check and the call use the same listener even if
            // setButtonListener runs in between.
            GNInterstitial.GNInterstitialDialogListener listener = buttonListener;
            if (url.startsWith(BUTTON_URL)) {
                int button = 0;
                try {
                    button = Integer.parseInt(Uri.parse(url).getQueryParameter("id"));
                } catch (NumberFormatException e) {
                    log.w(TAG, "button id is not a number: " + url);
                }
                if (listener != null) {
                    listener.onButtonClick(button);
                }
                // Returning true stops the WebView from trying to open the custom scheme itself.
                return true;
            } else if (url.startsWith(CLOSE_URL)) {
                if (listener != null) {
                    listener.onClose();
                }
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (loadListener != null) {
                loadListener.onInterstitialReceiveAd();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            log.w(TAG, "onReceivedError : " + errorCode + " : " + description);
            if (loadListener != null) {
                loadListener.onInterstitialFailReceiveAd(errorCode, description);
            }
        }
    }
}

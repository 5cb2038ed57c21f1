/*
 * An activity whose onCreate builds the screen and starts the banner in one pass. It holds a frame
 * layout with a 320x50 GNAdView for app id 1001 in test mode, takes its ad server from the intent
 * extra, and prints every listener event to standard output.
 */
package jp.co.privonia.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import jp.co.privonia.gnadsdk.banner.GNAdEventListener;
import jp.co.privonia.gnadsdk.banner.GNAdSize;
import jp.co.privonia.gnadsdk.banner.GNAdView;

/**
 * An app's screen with one 320x50 banner of zone 1001, which prints the listener's events.
 */
public class BannerExampleActivity extends Activity implements GNAdEventListener {
    /**
     * BannerExample puts the ad list URL under this key.
     */
    static final String EXTRA_AD_SERVER = "ad_server";

    /**
     * Package-private so BannerExample can search this view's children for the banner's web view.
     */
    GNAdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);

        adView = new GNAdView(this, GNAdSize.W320H50);
        root.addView(adView);
        adView.setAppId("1001");
        adView.setListener(this);
        // Test mode is turned on before the test base URL is passed; GNRequest.setTestSdkBaseUrl,
        // for one, ignores a URL given while test mode is off.
        adView.setTestMode(true);
        adView.setTestSdkBaseUrl(getIntent().getStringExtra(EXTRA_AD_SERVER));
        // Called last, once the app id, listener, test mode and server are all set.
        adView.startAdLoop();
    }

    @Override
    public void onReceiveAd(GNAdView adView) {
        System.out.println("event: onReceiveAd");
    }

    @Override
    public void onFaildToReceiveAd(GNAdView adView) {
        System.out.println("event: onFaildToReceiveAd");
    }

    @Override
    public void onAdHidden(GNAdView adView) {
        System.out.println("event: onAdHidden");
    }

    @Override
    public void onStartExternalBrowser(GNAdView adView) {
        System.out.println("event: onStartExternalBrowser");
    }

    @Override
    public void onStartInternalBrowser(GNAdView adView) {
        System.out.println("event: onStartInternalBrowser");
    }

    @Override
    public void onTerminateInternalBrowser(GNAdView adView) {
        System.out.println("event: onTerminateInternalBrowser");
    }

    @Override
    public boolean onShouldStartInternalBrowserWithClick(String url) {
        System.out.println("event: onShouldStartInternalBrowserWithClick " + url);
        return false;
    }
}

package jp.co.privonia.gnadsdk.mediation;

import android.view.View;

/**
 * What a GNAdCustomEventBanner reports back to the SDK.
 */
public interface GNAdCustomEventBannerListener {
    /**
     * Success carries the banner's view; failure carries only an error code.
     */
    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();

    void onAdLeftApplication();
}

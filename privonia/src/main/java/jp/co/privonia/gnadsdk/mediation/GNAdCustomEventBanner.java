package jp.co.privonia.gnadsdk.mediation;

import android.content.Context;
import android.os.Bundle;

import jp.co.privonia.gnadsdk.banner.GNAdSize;

/**
 * A banner adapter of another ad network, created by class name for a mediation banner.
 */
public interface GNAdCustomEventBanner {
    /**
     * Results come back through the listener, not as a return value.
     */
    void requestBannerAd(Context context, GNAdCustomEventBannerListener listener,
                         String adspotId, String parameter, GNAdSize size, Bundle additionalInformation);

    void onDestroy();

    void onPause();

    void onResume();
}

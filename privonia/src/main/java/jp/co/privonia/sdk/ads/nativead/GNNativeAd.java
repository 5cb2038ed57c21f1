package jp.co.privonia.sdk.ads.nativead;

import android.text.TextUtils;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;

/**
 * A native ad: what the video player views show of it, and its impression and click trackings.
 */
public class GNNativeAd {
    private static final String TAG = "GNNativeAd";

    /** The VAST XML of the ad's video. */
    public String vast_xml;
    public String title;
    /** The call-to-action text. */
    public String cta;
    public String icon_url;
    public String optout_url;
    public String optout_image_url;
    /** The video's width divided by its height. */
    public double videoRatio;
    /** Requested once, when the ad is first shown. */
    public String imp_url;
    /** Requested once, when the ad is first clicked. */
    public String click_url;

    private boolean impressionSent = false;
    private boolean clickSent = false;

    /**
     * A native ad with a video is played as a reward video.
     */
    public boolean isRewardVideo() {
        // A null or empty vast_xml means no video, so this is false.
        return !TextUtils.isEmpty(vast_xml);
    }

    /**
     * The flag is set before sending, so the impression goes out at most once per ad. This holds
     * even when concurrent calls race, when imp_url is empty, or when the request fails; there is
     * no retry.
     */
    public synchronized void onTrackingImpression() {
        if (!impressionSent) {
            impressionSent = true;
            sendTracking(imp_url);
        }
    }

    /**
     * Sends the click at most once per ad, the same way as the impression.
     */
    public synchronized void onTrackingClick() {
        if (!clickSent) {
            clickSent = true;
            sendTracking(click_url);
        }
    }

    /**
     * A null or empty URL sends nothing. Otherwise the GET runs on a new thread so the caller
     * never waits for the network, and a failure is only logged as a warning.
     */
    private static void sendTracking(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new GNSHttpConnection().setUrl(url).execGet();
                } catch (GNSException e) {
                    GNAdLogger.getInstance().w(TAG, "tracking failed: " + url);
                }
            }
        }).start();
    }
}

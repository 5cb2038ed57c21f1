/*
 * Specializes the generic ad mediator for full-screen interstitials. The constructor chooses the
 * zone-info URL, using GNSEnv's test URL in test mode and a fixed production URL otherwise, and
 * installs a WorkerListener to receive events from ad-network adapters. Adapter load results go
 * back to the base mediator, which reports its final outcome through executeCallbackListener. This
 * class then relays that outcome, along with the show and close events, to the app listener on the
 * UI thread.
 */
package jp.co.privonia.gnadsdk.fullscreeninterstitial;

import android.app.Activity;

import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAdMediator;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAdaptee;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;

public class GNSFullscreenInterstitialMediator extends GNSAdMediator {

    private GNSFullscreenInterstitialAdListener mFullscreenInterstitialListener;

    public GNSFullscreenInterstitialMediator(Activity activity, String zoneid, String userAgent) {
        super(activity, zoneid, userAgent);

        String url;
        if ( GNSEnv.getInstance().getTestMode() ) {
            url = GNSEnv.getInstance().getTestSdkBaseUrl();
        } else {
            url = "https://a-mobile.genieesspv.jp/yie/ld/sm";
        }
        setZoneInfoUrl( url );
        mWorkerListener = new WorkerListener();
    }

    /**
     * The listener can be set to null by GNSFullscreenInterstitialAd.onDestroy while posted
     * runnables are still pending, so every runnable checks it again.
     */
    public void setFullscreenInterstitialAdListener(GNSFullscreenInterstitialAdListener listener) {
        mFullscreenInterstitialListener = listener;
    }

    /**
     * The base class handles the status first. Only SUCCESS and FAIL are relayed, and any other
     * status produces no app callback. Posting with runOnUiThread makes the app's callbacks run on
     * the main thread whatever thread reported the status.
     */
    @Override
    protected void executeCallbackListener(MediatorNotifyStatus status, GNSException error) {
        super.executeCallbackListener(status, error);
        if (status == MediatorNotifyStatus.SUCCESS) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLog.i("Mediator", "Fullscreen interstitial load success Successful application side notification");
                    if (null != mFullscreenInterstitialListener) {
                        mFullscreenInterstitialListener.fullscreenInterstitialAdDidReceiveAd();
                    }
                }
            });
        } else if (status == MediatorNotifyStatus.FAIL) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLog.i("Mediator", "Fullscreen interstitial load success Successful application side notification");
                    if (null != mFullscreenInterstitialListener) {
                        mFullscreenInterstitialListener.didFailToLoadWithError(error);
                    }
                }
            });
        }
    }

    /**
     * Receives adapter events. Load success and failure are forwarded to mMediator so it can
     * decide the overall result, while shown and closed events skip it and go straight to the app
     * listener.
     */
    private class WorkerListener implements GNSAdaptee.GNSAdapteeListener {

        @Override
        public void adapterDidReceiveAd(GNSAdaptee adapter, Object option) {

            mLog.debug("Mediator", "Fullscreen ad loading success " + adapter.getAdnetworkName());
            // Only the adapter is forwarded; the option object is not passed on.
            mMediator.adapterDidReceiveAd(adapter);

        }

        @Override
        public void didFailToLoadAdwithError(GNSException exception) {

            mLog.debug("Mediator", "Fullscreen ad loading failed " + exception.getAdnetworkName());

            mMediator.didFailToLoadAdwithError(exception);
        }


        @Override
        public void adapterDidCloseAd(final GNSAdaptee adapter, Object option) {

            mLog.debug("Mediator", "Fullscreen ad is closed " + adapter.getAdnetworkName());

            // The listener is checked again inside the Runnable, as it may be cleared in between.
            if (null != mFullscreenInterstitialListener) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mFullscreenInterstitialListener) {
                            mFullscreenInterstitialListener.fullscreenInterstitialAdDidClose(adapter.getAdnetworkName());
                        }
                    }
                });
            }
        }

        @Override
        public void adapterDidShownAd(final GNSAdaptee adapter, Object option) {

            mLog.debug("Mediator", "Fullscreen ad is showing " + adapter.getAdnetworkName());

            // Same pattern as the close event: the listener is checked before posting to skip an
            // empty post, and checked again when the runnable runs.
            if (null != mFullscreenInterstitialListener) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mFullscreenInterstitialListener) {
                            mFullscreenInterstitialListener.fullscreenInterstitialAdWillPresentScreen(adapter.getAdnetworkName());
                        }
                    }
                });
            }
        }
    }
}

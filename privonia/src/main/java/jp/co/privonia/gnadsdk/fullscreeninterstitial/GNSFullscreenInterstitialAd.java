/*
 * Wraps a mediator so an app can load and show full-screen interstitial ads from one Activity. The
 * constructor starts crash reporting, loads manifest settings into GNSEnv and the logger, and then
 * builds the mediator. A listener is stored here and also passed to the mediator. Synchronous
 * failures of loadRequest and show are reported here through didFailToLoadWithError, while
 * asynchronous load results come from the mediator. The Activity lifecycle methods forward to the
 * mediator, and onDestroy releases it, after which loadRequest and show return false.
 */
package jp.co.privonia.gnadsdk.fullscreeninterstitial;

import android.app.Activity;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.internal.logreporter.GNSCrashReporter;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;
import jp.co.privonia.gnadsdk.internal.mediation.GNSPrefUtil;

public class GNSFullscreenInterstitialAd {

    public static String TAG = "FullscreenInterstitial";

    private Activity mActivity;

    private String mZoneId;

    private GNSFullscreenInterstitialAdListener mListener;

    private GNSFullscreenInterstitialMediator mMediator;

    private GNAdLogger mLog;

    /**
     * GNSEnv is filled before the mediator is built because the mediator's constructor reads the
     * test-mode flag from GNSEnv to choose its request URL.
     */
    public GNSFullscreenInterstitialAd(String zoneId, Activity activity) {
        this.mZoneId = zoneId;
        this.mActivity = activity;

        // start crash reporting
        GNSCrashReporter.startCrashReporting(mActivity.getApplicationContext());

        // initialize ALL CONSTS from app manifest.
        GNSEnv.getInstance().setManifestMetaData( mActivity );
        //print SDK version. this is special.
        mLog = GNAdLogger.getInstance();
        mLog.setManifestMetaData( mActivity.getApplicationContext() );
        mLog.i(TAG, "GNAdSDK ver=8.7.3");

        mLog.i(TAG, "zoneId=" + mZoneId);

        // The mediator is created once per instance, here, with the user agent read through
        // GNSPrefUtil.
        if ( mMediator == null ) {
            mMediator = new GNSFullscreenInterstitialMediator(
                    mActivity,
                    mZoneId,
                    GNSPrefUtil.getUserAgent( mActivity ) );
        }
    }

    /**
     * レスポンス通知用イベントリスナーを登録します<br>
     * @param listener インタースティシャルAdListener
     */
    public void setFullscreenInterstitialAdListener(GNSFullscreenInterstitialAdListener listener) {
        // The listener is kept locally as well because loadRequest and show report their own
        // failures directly, on the calling thread, rather than through the mediator.
        mListener = listener;
        mMediator.setFullscreenInterstitialAdListener(listener);
    }

    public void setZoneId(String zoneId) {
        this.mZoneId = zoneId;
        mMediator.setZoneId(zoneId);
    }

    /**
     * Returns true only when the request was handed to the mediator; the load's outcome arrives
     * later through the listener. A missing connection becomes ERR_NETWORK_ERROR and is reported
     * at once, and the method returns false. It is synchronized with show, so the two never run at
     * the same time on one instance.
     */
    public synchronized boolean loadRequest() {
        boolean result = false;
        mLog.i(TAG, "loadRequest zoneID=" + mZoneId);
        if ( mMediator != null ) {
            try {
                if (GNUtil.isConnected(mActivity)) {
                    mMediator.loadRequest();
                    result = true;
                } else {
                    //FAILED (disconnected)
                    throw new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_NETWORK_ERROR);
                }
            } catch (GNSException ge) {
                //FAILED
                if (null != mListener) {
                    mListener.didFailToLoadWithError(ge);
                }
            } catch (Exception ex) {
                //UNKNOWN ERROR
                mLog.debug_w(TAG, ex.getMessage());

                // An unexpected exception is wrapped as ERR_OTHER carrying the original message,
                // so the listener receives a GNSException in every failure case.
                if (null != mListener) {
                    //FAILED
                    GNSException ge = new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_OTHER, ex.getMessage());
                    mListener.didFailToLoadWithError(ge);

                }
            }
        } else {
            mLog.w(TAG, "can not loadRequest because Mediator is null");
        }
        return result;
    }

    /**
     * The checks run in a fixed order: an ad already playing gives ERR_AD_SHOW_PLAYING, nothing
     * playable gives ERR_AD_SHOW_CANNOT, and no connection gives ERR_NETWORK_ERROR. Show failures
     * also go to didFailToLoadWithError, because the listener has no separate show-failure
     * callback. After onDestroy the mediator is null, so the method returns false without
     * notifying anyone.
     */
    public synchronized boolean show() {
        mLog.i(TAG, "show Start");

        boolean result = false;
        if ( mMediator != null ) {
            try {
                if (mMediator.mPrevPlaying) {
                    //FAILED (already playing)
                    throw new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_AD_SHOW_PLAYING);
                }

                if (!canShow()) {
                    //FAILED (not ready)
                    throw new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_AD_SHOW_CANNOT);
                }

                if (GNUtil.isConnected(mActivity)) {
                    mMediator.show(); //show fullscreen ad
                    result = true;
                } else {
                    //FAILED (disconnected)
                    throw new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_NETWORK_ERROR);
                }
            } catch (GNSException ge) {
                if (null != mListener) {
                    //FAILED
                    mListener.didFailToLoadWithError(ge);
                }
            } catch (Exception ex) {
                // The playing flag is cleared on an unexpected error, so a later show is not
                // rejected as already playing.
                mMediator.mPrevPlaying = false;

                //UNKNOWN ERROR
                if (null != mListener) {
                    //FAILED
                    GNSException ge = new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_OTHER, ex.getMessage());
                    mListener.didFailToLoadWithError(ge);
                }
            }
        }

        return result;
    }

    /**
     * Ready means the mediator's playable list holds at least one entry. Examples: an empty list
     * gives false, and one loaded ad gives true.
     */
    public boolean canShow() {
        if (mMediator.getPlayableList().isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each lifecycle method is meant to be called from the Activity callback of the same name, and
     * each forwards to the matching mediator call.
     */
    public void onStart() {
        mLog.debug( TAG, "onStart()" );
        if ( mMediator != null ) {
            mMediator.start();
        } else {
            mLog.e( TAG, "onStart() mMediator instance does not exist." );
        }
    }

    public void onResume() {
        mLog.debug( TAG, "onResume()" );
        if ( mMediator != null ) {
            mMediator.resume();
        } else {
            mLog.e( TAG, "onResume() mMediator instance does not exist." );
        }
    }

    public void onPause() {
        mLog.debug( TAG, "onPause()" );
        if ( mMediator != null ) {
            mMediator.pause();
        } else {
            mLog.e( TAG, "onPause() mMediator instance does not exist." );
        }
    }

    public void onStop() {
        mLog.debug( TAG, "onStop()" );
        if ( mMediator != null ) {
            mMediator.stop();
        } else {
            mLog.e( TAG, "onStop() mMediator instance does not exist." );
        }
    }

    /**
     * The listener is detached before destroy, so callbacks raised during teardown do not reach
     * the app. Nulling the mediator makes later lifecycle calls log an error instead of throwing.
     * An exception thrown during teardown is logged and not rethrown.
     */
    public void onDestroy() {
        mLog.debug( TAG, "onDestroy()" );
        try {
            if ( mMediator != null ) {
                mMediator.setFullscreenInterstitialAdListener(null);
                mMediator.destroy();
                mMediator = null;
            }
        } catch (Exception e) {
            mLog.e( TAG, e.getMessage() );
        }
    }
}

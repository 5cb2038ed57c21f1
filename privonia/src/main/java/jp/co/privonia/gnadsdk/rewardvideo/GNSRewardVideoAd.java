/*
 * Wraps a GNSVideoMediator for one zone: the constructor starts crash reporting, loads manifest
 * settings into the environment and logger, and builds the mediator. loadRequest and show check
 * connectivity and turn every failure into a GNSVideoRewardException delivered to the app's
 * listener instead of throwing. onDestroy detaches the listener, destroys the mediator and nulls
 * it, after which load, show and the lifecycle calls do nothing.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import android.app.Activity;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.internal.logreporter.GNSCrashReporter;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;
import jp.co.privonia.gnadsdk.internal.mediation.GNSPrefUtil;

/**
 * Public entry point for one reward video zone; every call is forwarded to a single mediator
 * created in the constructor and released only by onDestroy. It also holds the player view that
 * GNSRewardVideoActivity shows, which an adapter puts here before it starts the activity.
 */
public class GNSRewardVideoAd {

    public static String TAG = "RewardVideo";

    /**
     * Static, so one slot serves every instance and the activity; setting it again replaces the
     * previous view.
     */
    private static GNSRewardVideoPlayerView sNativeVideoPlayerView;

    private Activity mActivity;

    private String mZoneId;

    private GNSRewardVideoAdListener mListener;

    /**
     * Null after onDestroy; load, show and the lifecycle methods check it first.
     */
    private GNSVideoMediator mMediator;

    private GNAdLogger mLog;

    public GNSRewardVideoAd(String zoneId, Activity activity) {
        this.mZoneId = zoneId;
        this.mActivity = activity;

        // start crash reporting
        GNSCrashReporter.startCrashReporting(mActivity.getApplicationContext());

        GNSEnv.getInstance().setManifestMetaData(mActivity);
        mLog = GNAdLogger.getInstance();
        mLog.setManifestMetaData(mActivity.getApplicationContext());
        mLog.i(TAG, "GNAdSDK ver=8.7.3");
        mLog.i(TAG, "zoneId=" + mZoneId);

        mMediator = new GNSVideoMediator(mActivity, mZoneId, GNSPrefUtil.getUserAgent(mActivity));
    }

    /**
     * The reward video player view that GNSRewardVideoActivity shows.
     */
    public static GNSRewardVideoPlayerView getGNSNativeVideoPlayerView() {
        return sNativeVideoPlayerView;
    }

    public static void setGNSNativeVideoPlayerView(GNSRewardVideoPlayerView view) {
        sNativeVideoPlayerView = view;
    }

    /**
     * Kept here too because failures raised in this class reach the app through notifyFail, not
     * through the mediator.
     */
    public void setRewardVideoAdListener(GNSRewardVideoAdListener listener) {
        mListener = listener;
        mMediator.setRewardVideoAdListener(listener);
    }

    public void setZoneId(String zoneId) {
        this.mZoneId = zoneId;
        mMediator.setZoneId(zoneId);
    }

    private void notifyFail(GNSException e) {
        if (null != mListener) {
            // The rewrap keeps network name, code and message; with no listener the failure is
            // dropped.
            mListener.didFailToLoadWithError(new GNSVideoRewardException(e.getAdnetworkName(), e.getCode(), e.getMessage()));
        }
    }

    /**
     * Returns true only when the mediator accepted the request without throwing; false means the
     * failure went to the listener, or, after onDestroy, was only logged.
     */
    public synchronized boolean loadRequest() {
        boolean result = false;
        mLog.i(TAG, "loadRequest zoneID=" + mZoneId);
        if (mMediator != null) {
            try {
                if (GNUtil.isConnected(mActivity)) {
                    mMediator.loadRequest();
                    result = true;
                } else {
                    // Thrown into its own catch so being offline reaches the listener the same way
                    // as a mediator failure.
                    throw new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_NETWORK_ERROR);
                }
            } catch (GNSException ge) {
                notifyFail(ge);
            } catch (Exception ex) {
                mLog.debug_w(TAG, ex.getMessage());
                // Any other exception becomes ERR_OTHER with its message, so nothing escapes to
                // the caller.
                notifyFail(new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_OTHER, ex.getMessage()));
            }
        } else {
            mLog.w(TAG, "can not loadRequest because Mediator is null");
        }
        return result;
    }

    /**
     * Checks run in a fixed order: already playing (10521), nothing ready (10511), then offline
     * (1001).
     */
    public synchronized boolean show() {
        mLog.i(TAG, "show Start");
        boolean result = false;
        if (mMediator != null) {
            try {
                if (mMediator.mPrevPlaying) {
                    throw new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_AD_SHOW_PLAYING);
                }
                if (!canShow()) {
                    throw new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_AD_SHOW_CANNOT);
                }
                if (GNUtil.isConnected(mActivity)) {
                    mMediator.show();
                    result = true;
                } else {
                    throw new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_NETWORK_ERROR);
                }
            } catch (GNSException ge) {
                notifyFail(ge);
            } catch (Exception ex) {
                // Only the unexpected-exception path clears the playing flag, so an exception
                // inside the mediator's show does not block later shows with the already-playing
                // error.
                mMediator.mPrevPlaying = false;
                notifyFail(new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_OTHER, ex.getMessage()));
            }
        }
        // After onDestroy, show just returns false, with no listener call and no log.
        return result;
    }

    public boolean canShow() {
        // Ready means the mediator holds at least one playable source.
        return !mMediator.getPlayableList().isEmpty();
    }

    public void onStart() {
        if (mMediator != null) {
            mMediator.start();
        }
    }

    public void onResume() {
        if (mMediator != null) {
            mMediator.resume();
        }
    }

    public void onPause() {
        if (mMediator != null) {
            mMediator.pause();
        }
    }

    public void onStop() {
        if (mMediator != null) {
            mMediator.stop();
        }
    }

    public void onDestroy() {
        try {
            if (mMediator != null) {
                // The listener is cleared before destroy so teardown does not call back into the
                // app.
                mMediator.setRewardVideoAdListener(null);
                mMediator.destroy();
                mMediator = null;
            }
        } catch (Exception e) {
            // Errors in teardown are logged, not rethrown.
            mLog.e(TAG, e.getMessage());
        }
    }
}

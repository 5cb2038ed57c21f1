package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.os.Bundle;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;
import jp.co.privonia.gnadsdk.common.GNUtil;

/**
 * The base of the ad network adapters. An adapter is a plug-in that the app ships beside the SDK,
 * in the package {@link #ADAPTER_PACKAGE} under the class name that the zone info gives. The
 * subclass talks to its ad network and reports through the notify methods; the base keeps the
 * status, requests the impression URLs, counts the starts and tells the mediator's listener.
 */
public abstract class GNSAdaptee {
    /**
     * Used only for the warning that requestImp logs when an impression request fails.
     */
    private static final String TAG = "Adaptee";

    /** The package of the adapter plug-ins. */
    public static final String ADAPTER_PACKAGE = "jp.co.privonia.gnsadapter.";

    /**
     * Only notifyReceiveAd, notifyFailToLoad and notifyShownAd change the status here. Closing an
     * ad leaves it unchanged.
     */
    public enum GNSAdapteeStatus {
        /** Nothing loaded yet, or the loaded ad has been shown. */
        INIT,
        /** An ad is loaded and can be shown. */
        EXISTS,
        /** The last load failed. */
        FAILED
    }

    /**
     * The mediator's side of the reports. Each notify method skips the call when no listener is
     * set.
     */
    public interface GNSAdapteeListener {
        void adapterDidReceiveAd(GNSAdaptee adaptee, Object option);

        void didFailToLoadAdwithError(GNSException exception);

        void adapterDidShownAd(GNSAdaptee adaptee, Object option);

        void adapterDidCloseAd(GNSAdaptee adaptee, Object option);
    }

    /**
     * Rewards reach only a listener of this type. notifyReward drops them for a plain listener.
     */
    public interface GNSRewardVideoAdapteeListener extends GNSAdapteeListener {
        void didRewardUserWithReward(GNSAdaptee adaptee, Object reward);
    }

    /** The ad source id of this adapter's source. */
    public String mAsid = "";
    protected Activity mActivity;
    protected String mZoneId;
    protected GNSZoneInfo mZoneInfo;
    protected GNSZoneInfoSource mSource;
    protected String mUserAgent;
    protected GNSAdMediator mMediator;
    /** The source's parameters for the ad network. */
    protected Bundle mOptions = new Bundle();
    protected final GNAdLogger mLog = GNAdLogger.getInstance();
    private GNSAdapteeListener mListener;
    /**
     * volatile, so a status written on one thread is seen by canShow and getStatus on another.
     */
    private volatile GNSAdapteeStatus mStatus = GNSAdapteeStatus.INIT;

    /**
     * Makes the adapter that the source names, or gives null when the app has no such class.
     */
    public static GNSAdaptee createWorker(GNSZoneInfoSource source) {
        // A class that exists but is not a GNSAdaptee also gives null.
        Object worker = GNUtil.createClassWithName(ADAPTER_PACKAGE + source.adapterClassName);
        return worker instanceof GNSAdaptee ? (GNSAdaptee) worker : null;
    }

    public void setAdapterWorkerListener(GNSAdapteeListener listener) {
        mListener = listener;
    }

    public void setUp(Activity activity, String zoneId, GNSZoneInfo zoneInfo, GNSZoneInfoSource source,
                      String userAgent, GNSAdMediator mediator) {
        mActivity = activity;
        mZoneId = zoneId;
        mZoneInfo = zoneInfo;
        mSource = source;
        mAsid = source.asid;
        mUserAgent = userAgent;
        mMediator = mediator;
        // mOptions is replaced, not merged, so the empty Bundle lasts only until setUp runs.
        mOptions = source.convertParamToBundle();
    }

    public String getAdnetworkName() {
        return mSource != null ? mSource.adnetworkName : "";
    }

    public GNSAdapteeStatus getStatus() {
        return mStatus;
    }

    public boolean canShow() {
        return mStatus == GNSAdapteeStatus.EXISTS;
    }

    // Hooks of the adapter --------------------------------------------------------------------

    /** Whether the ad network can be used here. */
    public abstract boolean isEnable();

    /** Loads an ad; the result goes to notifyReceiveAd or notifyFailToLoad. */
    public abstract void preload();

    /** Shows the loaded ad; notifyShownAd and notifyCloseAd follow. */
    public abstract void show();

    public abstract void start();

    public abstract void resume(Activity activity);

    public abstract void pause();

    public abstract void stop();

    public abstract void destroy();

    // Reports of the adapter ------------------------------------------------------------------

    protected void notifyReceiveAd(Object option) {
        // The status is set before the listener runs, so a listener that calls canShow already
        // sees true.
        mStatus = GNSAdapteeStatus.EXISTS;
        if (mListener != null) {
            mListener.adapterDidReceiveAd(this, option);
        }
    }

    protected void notifyFailToLoad(int code, String message) {
        mStatus = GNSAdapteeStatus.FAILED;
        if (mListener != null) {
            mListener.didFailToLoadAdwithError(new GNSException(getAdnetworkName(), code, message, mAsid));
        }
    }

    /**
     * The ad is on screen: its impressions are sent and the zone's start is counted.
     */
    protected void notifyShownAd(Object option) {
        // Showing uses up the ad: canShow stays false until the next notifyReceiveAd.
        mStatus = GNSAdapteeStatus.INIT;
        if (mSource != null) {
            for (String impUrl : mSource.impUrls) {
                requestImp(impUrl);
            }
        }
        if (mZoneInfo != null) {
            // Counted with the zone type key and window that checkShowCntOver reads, so every zone
            // of this type adds to one count.
            GNSMediationAdTerm.addStartCnt(mActivity, mZoneInfo);
        }
        if (mListener != null) {
            mListener.adapterDidShownAd(this, option);
        }
    }

    protected void notifyCloseAd(Object option) {
        if (mListener != null) {
            mListener.adapterDidCloseAd(this, option);
        }
    }

    protected void notifyReward(Object reward) {
        if (mListener instanceof GNSRewardVideoAdapteeListener) {
            ((GNSRewardVideoAdapteeListener) mListener).didRewardUserWithReward(this, reward);
        }
    }

    private void requestImp(final String impUrl) {
        // Each URL gets its own thread, so the caller never waits on the network. A failed request
        // only logs a warning and is neither retried nor reported.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GNSHttpConnection connection = new GNSHttpConnection().setUrl(impUrl);
                    if (mUserAgent != null) {
                        connection.setUserAgent(mUserAgent);
                    }
                    connection.execGet();
                } catch (GNSException e) {
                    mLog.w(TAG, "imp request failed: " + impUrl);
                }
            }
        }).start();
    }
}

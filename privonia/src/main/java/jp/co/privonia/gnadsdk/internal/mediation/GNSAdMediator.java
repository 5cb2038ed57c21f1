package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNUtil;

/**
 * mediator control
 */

public class GNSAdMediator {

    /* Class name for logging */
    static public final String TAG = "Mediator";
    // state ----------------------------------------------------------------------------------------------------------------------

    public enum MediatorNotifyStatus {
        SUCCESS,
        FAIL
    }

    public enum MediatorCycleState {
        INIT,
        START,
        RESUME,
        PAUSE,
        STOP,
        DESTROY
    }

    // member variable -------------------------------------------------------------------------------------------------------------------
    protected 			Activity 				mActivity;
    protected 			String 					mZoneInfoUrl;
    protected 			String 					mZoneId;
    private 			GNSZoneInfo.ZoneType 	mZoneType  					= GNSZoneInfo.ZoneType.RewardVideo;	/** Ad site information */
    private             GNSZoneInfo 			responseZoneInfo			= new GNSZoneInfo(); // API response zone information
    private				String 					mUserAgent;

    protected 			GNSZoneGetCommand     	mZoneGetCommand;
    protected 			GNAdLogger				mLog;
    protected           GNSIMediator			mMediator;
    private  			HashMap<Integer, GNSIMediator>  mMediatorMap;
    private				Handler					mHandler;

    protected  			LinkedList<GNSAdaptee>	mPlayableList;		    /** Currently playable ad list */
    protected  			ArrayList<GNSAdaptee>   mWorkerList;            /** Ad SDK list to request ad */
    private                 boolean 				mNeedNotify;			/** Ad read result notification source */
    public              	boolean                 mPrevPlaying;			/** During playback */
    private                 boolean                 mPreloadStarting; // Ad play standby status

    // Flag to decide whether to reload on return from background
    private         boolean 						mReloadForReturn 			= false;

    private					MediatorCycleState		mState;

    private             int                     mZoneInfoRetryCount;

    private GNSZoneGetCommand.GNSZoneGetCommandListener mZoneGetCommandListener =
            new GNSZoneGetCommand.GNSZoneGetCommandListener() {
                @Override
                public void updateSuccess(GNSZoneInfo zoneInfo) {
                    if (zoneInfo != null) {
                        // The zone type is recorded even when the checks below reject the
                        // response, so later preference lookups use the new type.
                        mZoneType = zoneInfo.zoneType;

                        // Check the number of exposures over
                        if (GNSMediationAdTerm.checkShowCntOver(mActivity, zoneInfo)) {
                            try {
                                // The exception is thrown and caught at once only to build a
                                // GNSException to pass to notifyAd. Control returns right after
                                // the notification.
                                throw new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_AD_SHOW_LIMIT_OVER);
                            } catch (GNSException e) {
                                notifyAd(MediatorNotifyStatus.FAIL, e);
                                return;
                            }
                        }
                        // A zone id of 0 in the response is treated as an invalid zone and
                        // reported as a failure.
                        if (zoneInfo.zoneid == 0) {
                            try {
                                throw new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_NO_EXISTS_ZONE_SOURCES);
                            } catch (GNSException e) {
                                notifyAd(MediatorNotifyStatus.FAIL, e);
                                return;
                            }
                        }
                        // The response is stored only while a mediator exists. Without one, both
                        // responseZoneInfo and the mediator's zone info keep their previous
                        // values.
                        if (mMediator != null) {
                            responseZoneInfo = zoneInfo;
                            mLog.debug(TAG, "Get ZoneInfo from API");
                            mMediator.setZoneInfo(zoneInfo);
                        }
                    }
                }

                @Override
                public void updateFail(int errCode, String errMessage, Exception e) {
                    // If an error occurs,Start a retry process
                    mLog.i(TAG, "Zone data is missing " + mZoneInfoRetryCount + " " + errMessage);

                    // The count is checked before it is incremented, so values 0 through 5 still
                    // retry. loadRequest resets it, so each load has the whole retry budget.
                    if (mZoneInfoRetryCount <= 5) {
                        // No retry is scheduled once the mediator is stopped or destroyed. The
                        // retry task checks this again when it runs, because the state can change
                        // during the delay.
                        if (!needTaskStop()) {
                            // Do not stop mediation & retry reading
                            mLog.i(TAG, "Start re-acquiring ZoneInfo");

                            mZoneInfoRetryCount++;
                            // Backoff grows by one second per retry: the first retry waits 1000
                            // ms, the sixth waits 6000 ms. The task runs on the mediation handler
                            // thread, not the caller's thread.
                            mHandler.postDelayed(mZoneInfoRetryTask, mZoneInfoRetryCount * 1000);
                        }
                    }
                    else {
                        // Turn off read processing until a reload request is re-executed
                        try {
                            throw new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_NO_EXISTS_ZONE_INFO);
                        } catch (GNSException e2) {
                            notifyAd(MediatorNotifyStatus.FAIL, e2);
                        }
                    }
                }
            };

    private Runnable mZoneInfoRetryTask = new Runnable() {
        @Override
        public void run() {
            // The state is checked again at run time because stop or destroy may have happened
            // while this task waited in the handler queue.
            if (needTaskStop()) {
                // Do not execute because it is already stopped
                mLog.i(TAG, "Quit ZoneInfoRetryTask");
            }
            else {
                // Execute the process to get Zone information again
                if (mZoneGetCommand != null) {
                    mZoneGetCommand.forceUpdate();
                }
            }
        }
    };

    // method ----------------------------------------------------------------------------------------------------------------------
    public GNSAdMediator(Activity activity, String zoneId, String userAgent) {
        mActivity = activity;
        mZoneId = zoneId;
        mUserAgent = userAgent;
        mLog = GNAdLogger.getInstance();
        mZoneGetCommand = new GNSZoneGetCommand(mActivity, mZoneId, mUserAgent);
        // Create a handler for Thread execution at the time of mediation
        HandlerThread thr = new HandlerThread("gns_mediation_ad");
        thr.start();
        mHandler = new Handler(thr.getLooper());

        mWorkerList = new ArrayList<GNSAdaptee>();
        mPlayableList = new LinkedList<GNSAdaptee>();

        mMediatorMap = new HashMap<Integer, GNSIMediator>();

        mNeedNotify = true;
        mState = MediatorCycleState.INIT;
        setPreloadStarting(false);

        mLog.debug(GNSAdMediator.TAG, "Load request in progress flag off GNSAdMediator()");
    }

    /**
     * Choose an appropriate mediator from the current network state and execute re-acquisition
     */
    private synchronized void chooseExecMediator() {
        // Select mediator
        GNSIMediator mediator = chooseMediator();

        // Execute mediator
        execMediator(mediator);
    }

    /**
     * Select the best mediator from the current network status
     */
    private GNSIMediator chooseMediator() {
        mLog.debug(TAG, "mediator choose start");
        int connectState = GNUtil.getConnectionState(mActivity);
        mLog.debug(TAG, "mediator connectState:" + connectState);
        // Mediators are cached per connection state, so returning to the same network type reuses
        // the same instance. execMediator then restarts it instead of replacing it.
        GNSIMediator mediator = mMediatorMap.get(connectState);
        if (mediator == null) {
            // A forced connection type in GNSEnv overrides the detected network. A value other
            // than "imt" or "wifi" takes the carrier mediator, as an unknown network does.
            if (GNSEnv.getInstance().getConnectionType() != null) {
                /**
                 * Intentional connection form (for verification)
                 */
                switch (GNSEnv.getInstance().getConnectionType()) {
                    case GNSEnv.CONNECTION_TYPE_IMT:
                        mediator = new GNSMediatorImt();
                        mLog.i(TAG, "carrier connection");
                        break;
                    case GNSEnv.CONNECTION_TYPE_WIFI:
                        mediator = new GNSMediatorWifi();
                        mLog.i(TAG, "wifi connection");
                        break;
                    default:
                        mediator = new GNSMediatorImt();
                        break;
                }
            } else {
                /**
                 * Normal connection
                 */
                switch (connectState) {
                    case ConnectivityManager.TYPE_MOBILE:
                        // for carrier connection
                        mediator = new GNSMediatorImt();
                        mLog.i(TAG, "carrier connection");
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        // WIFI connection
                        mLog.i(TAG, "wifi connection");

                        // Confirm preloading method (simultaneous execution / sequential execution) of wifi connection
                        String zoneType = GNSPrefUtil.getZoneTypeKey(mZoneType);
                        // On wifi, the stored preload flag decides between simultaneous requests
                        // (the wifi mediator) and sequential ones (the imt mediator).
                        if (GNSPrefUtil.getPreloadFlag(mActivity,
                                zoneType)) {
                            // Simultaneous connection to adnetwork
                            mLog.debug(GNSAdMediator.TAG, "Simultaneous access to adnetwork");
                            mediator = new GNSMediatorWifi();
                        } else {
                            // No simultaneous connection to adnetwork
                            mLog.debug(GNSAdMediator.TAG, "Do not access adnetwork at the same time");

                            mediator = new GNSMediatorImt();
                        }
                        break;
                    default:
                        mediator = new GNSMediatorImt();
                        mLog.i(TAG, "carrier connection");
                        break;
                }
            }
            // init runs only for a newly created mediator. A cached one keeps the lists, handler
            // and listener it was given first.
            mediator.init(mActivity, mZoneId, mUserAgent, mHandler, mWorkerList, mPlayableList, mWorkerListener, this);
        }
        mMediatorMap.put(connectState, mediator);
        return mediator;
    }

    /**
     * Execute mediator
     */
    private void execMediator(GNSIMediator newMediator) {
        // Identity comparison: the same cached instance is only restarted. A different one stops
        // the old mediator first so that both never run at once.
        if (mMediator == newMediator) {
            // Perform ad request as mediator does not change
            mLog.debug(TAG, "mediator no change, ad request");
            mMediator.setNeedNotify(mNeedNotify);
            // Zone info is requested again only when the mediator is not already collecting a
            // playable ad.
            if (!mMediator.getPlayableGettingFlag()) {
                mZoneGetCommand.execGetZoneInfo();
            }
            mMediator.start();
        } else {
            mLog.debug(TAG, "mediator create");
            // mediator has changed
            if (mMediator != null) {
                // Stop processing of old mediator
                mMediator.stop();
            }
            mMediator = newMediator;
            // Set notification source
            mMediator.setNeedNotify(mNeedNotify);
            // Start processing of new mediator after stop processing (maintain notification source)
            if (!mMediator.getPlayableGettingFlag()) {
                mZoneGetCommand.execGetZoneInfo();
            }
            mMediator.start();
        }
    }

    /**
     * Initialize the list of mediators with ad requests
     */
    private void clearWorkerMediatorList() {
        mLog.debug(GNSAdMediator.TAG, "clearWorkerMediatorList");
        // Nothing to clear when the work list is empty
        if (mWorkerList.size() == 0) {
            return;
        }

        mLog.debug(GNSAdMediator.TAG, "Clear the work list once to reload the API");

        // Keep Zone information while playback standby AD processing is in progress
        if (mMediator != null) {
            // Zone info is kept while a standby ad is being collected, so that collection can
            // finish with the zone it started with.
            if (!mMediator.getPlayableGettingFlag()) {
                mLog.debug(GNSAdMediator.TAG, "Play standby Because AD processing is not in progress, clear API Zone information in order to read API again");

                mMediator.resetZoneInfo();
            }
            else {
                mLog.debug(GNSAdMediator.TAG, "Do not clear Zone information as playback standby AD processing is in progress");
            }
        }
        mWorkerList.clear();
    }

    /* Ad Settings */
    /** Set Zone ID */
    public void setZoneId(String zoneId) {
        mZoneId = zoneId;
        mZoneGetCommand.setZoneId(mZoneId);
    }

    /** Set Ad Specific URL */
    public void setZoneInfoUrl(String url) {
        mZoneInfoUrl = url;
        mZoneGetCommand.setZoneInfoUrl(mZoneInfoUrl);
    }

    /**
     * AD request
     */
    public void loadRequest() throws GNSException {

        mLog.debug(GNSAdMediator.TAG, "AD request");

        // Double load prevention
        if (getPreloadStarting()) {
            mLog.debug(GNSAdMediator.TAG, "Double load prevention");
            return;
        }

        try {
            // Ad play rate and random value acquisition
            int random = GNSMediationAdTerm.randomRate100();
            String zoneType = GNSPrefUtil.getZoneTypeKey(mZoneType);
            int rate = GNSPrefUtil.getShowRate(mActivity,
                    zoneType);
            // For AD playback: the draw is 0-99, so a rate of r plays r times in 100
            if (random < rate) {
                // Load request flag on
                mLog.debug(GNSAdMediator.TAG, "Load request flag on loadRequest()");
                // The flag is set before any work begins, so a reentrant loadRequest returns at
                // the double-load check.
                setPreloadStarting(true);	// Ad playback preparation flag on

                // Forcibly reset the Load return flag
                setReloadForReturn(false);
                // Clear the current mediator list to read it anew
                clearWorkerMediatorList();

                mZoneInfoRetryCount = 0;

                // Mediator selection execution(Acquisition of network information at the time of loading)
                chooseExecMediator();
            } else {
                // No playback AD
                throw new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_AD_SHOW_RATE);
            }
        } catch (GNSException e) {
            mLog.i(TAG, e.getAdnetworkName() + ":Video advertisement load failed Notify the application side" + e.getCode() + ":" + e.getMessage());
            throw e;
        } catch (Exception e) {
            // Output error when an error occurs that is not a GNSException type error
            mLog.debug_w(TAG, e.getMessage());
            setPreloadStarting(false);
        }
    }

    /**
     * Returns a list of currently playable ads
     */
    public LinkedList<GNSAdaptee> getPlayableList() {
        return mPlayableList;
    }

    /**
     * Get the ad that is currently playable by referring to the latest ZoneInfo
     */
    public GNSAdaptee getPlayableWorker() {
        // Do nothing if there is no ad ready for playback
        if (!mPlayableList.isEmpty()) {
            // Compared with the latest API response to allow playback if ID matches
            mLog.debug(TAG, "AD received from playback count standby AD take api=" + responseZoneInfo.zoneInfoSourceArray.size());
            mLog.debug(TAG, "AD playback count from playback standby count=" + mPlayableList.size());

            // Priority is given to AD of the acquired api response
            for (GNSZoneInfoSource source : responseZoneInfo.zoneInfoSourceArray) {
                mLog.debug(TAG, "AD retrieval from standby for playback AD received from api= " + source.adnetworkName);

                // Compare the retrieved api with the playback standby adnetwork
                // Check if there is a matching ad
                int size = mPlayableList.size();
                // size is read again for each source. Removing inside the loop is safe only
                // because the method returns right after the removal.
                for (int i = 0; i < size; i++) {
                    // If there is a matching ad, take it out of the standby list and return it
                    if (source.asid.equals(mPlayableList.get(i).mAsid)) {
                        // Taking an ad re-enables notification, so the next load can report its
                        // result.
                        mNeedNotify = true;
                        mMediator.setNeedNotify(true);
                        mLog.debug(TAG, "Extract AD from playback standby " + mPlayableList.get(i).mAsid + ": " + mPlayableList.get(i).getAdnetworkName());
                        return mPlayableList.remove(i);
                    }
                }
            }
        }

        // If there is no ad
        return null;
    }

    /**
     * Start ad playback
     */
    public void show() {
        // Get the playable ad
        GNSAdaptee playableWorker = getPlayableWorker();

        // Record AD playback flag
        mPrevPlaying = true;

        // With no ad, the preload flag stays set, so loadRequest keeps returning early until a
        // failure notification clears it.
        if (playableWorker == null) {
            mLog.w(TAG, "RewardVideoAd: Failed to acquire advertisement");
            return;
        }
        mLog.debug(TAG, "[" + mZoneId + "] playstart: " + playableWorker.getAdnetworkName()); // log output

        playableWorker.show();

        // Preparation for ad is completed
        setPreloadStarting(false);
        mLog.debug(GNSAdMediator.TAG, "Load request flag off show()");
        // mMediator is assumed to be non-null here. A playable ad exists only after a mediator has
        // run.
        mMediator.setPlayableGettingFlag(false); // Ready for playback AD standby

    }

    public void start() {
        mState = MediatorCycleState.START;
        // Initialize the ad playback flag
        mPrevPlaying = false;
        // The listener is attached on start and detached on stop, so zone responses that arrive
        // while stopped are dropped.
        mZoneGetCommand.setZoneGetCommandListener(mZoneGetCommandListener);
        for (GNSAdaptee worker : mWorkerList) {
            if (worker != null) {
                worker.start();
            }
        }
    }

    public void resume() {
        mState = MediatorCycleState.RESUME;
        // Initialize the ad playback flag
        mPrevPlaying = false;
        for (GNSAdaptee worker : mWorkerList) {
            if (worker != null) {
                worker.resume(mActivity);
            }
        }

        // A reload happens only if a load was in progress and the reload-on-return flag was set
        // while in the background. Returns from in-app screens do not reload.
        if (getPreloadStarting()) {
            mLog.debug(TAG, "Return from the background and confirm load request restart");
            // Load in progress Resume transition Since it may be a return from the background with the home button, confirm a load request
            // Check the flag to determine whether to reload or not
            if (getReloadForReturn()) {
                mLog.debug(TAG, "******Resume from the background and resume the load request******");
                // Reset return flag
                setReloadForReturn(false);
                // Clear the current mediator list to read it anew
                clearWorkerMediatorList();
                // Execute request
                chooseExecMediator();
            } else {
                // Return from in-application transition such as browser due to tap of AD button
                mLog.debug(TAG, "It is not returning from the background");
            }

        }
    }

    public void pause() {
        mState = MediatorCycleState.PAUSE;
        if(mMediator != null) {
            mMediator.pause();
        }
        for (GNSAdaptee worker : mWorkerList) {
            if (worker != null) {
                worker.pause();
            }
        }
    }

    public void stop() {
        mState = MediatorCycleState.STOP;
        if(mZoneGetCommand != null) {
            mZoneGetCommand.setZoneGetCommandListener(null);
        }

        if(mMediator != null) {
            mMediator.stop();
        }

        for (GNSAdaptee worker : mWorkerList) {
            if (worker != null) {
                worker.stop();
            }
        }
    }

    public void destroy() {
        mState = MediatorCycleState.DESTROY;
        try {
            /* Ad SDK cooperation(destroy) */
            // Destroy the process of acquiring ad information
            GNSZoneGetCommand zoneGetCommand = mZoneGetCommand;
            if (zoneGetCommand != null) {
                zoneGetCommand.destroy();
            }

            GNSIMediator mediator = mMediator;
            if (mediator != null) {
                mediator.destroy();
            }

            // destroy
            for (GNSAdaptee adaptee : mWorkerList) {
                if (adaptee != null) {
                    adaptee.destroy();
                }
            }

            // The lists are cleared after each adaptee is destroyed. The per-connection mediator
            // map is left as it is.
            mPlayableList.clear();
            mWorkerList.clear();
            mHandler.getLooper().quitSafely();

        }
        catch (Exception e) {
            mLog.debug_w(TAG, e.getMessage());
        }
    }

    /**
     * Check whether to stop the task
     */
    public boolean needTaskStop() {
        // Check status to determine if execution after stopped and destroy is unnecessary processing
        if (mState == MediatorCycleState.STOP) {
            mLog.debug(TAG, "status STOP");
        } else if (mState == MediatorCycleState.DESTROY) {
            mLog.debug(TAG, "status DESTROY");
        }

        // Determine whether processing is necessary in the situation where retry processing is being performed
        if (mState == MediatorCycleState.STOP
            || mState == MediatorCycleState.DESTROY) {
            // Already discontinued
            return true;
        }
        return false;
    }

    /**
     * Ad notification processing
     * @param status notification state
     * @param e notification error
     */
    public synchronized void notifyAd(MediatorNotifyStatus status, GNSException e) {
        // double load check
        mLog.debug(GNSAdMediator.TAG, "Ad Request loading success / failure Notification process to application side");
        // mMediator is dereferenced without a null check, so a notification that arrives before
        // any mediator is chosen throws. The need-notify flag makes sure the app hears only the
        // first result of each load.
        if (mMediator.getNeedNotify()) {
            // Ad loading complete notification
            mMediator.setNeedNotify(false);

            if (status == MediatorNotifyStatus.SUCCESS) {
                executeCallbackListener(status, e);
            }
            else if (status == MediatorNotifyStatus.FAIL){
                // On failure, the callback runs before the flags are cleared, so the listener
                // still sees the preload as in progress.
                executeCallbackListener(status, e);
                mMediator.setPlayableGettingFlag(false); // Stop processing for: error
                // Turn off ad playback preparation flag
                setPreloadStarting(false);
            }
            else {
                mLog.debug_e(GNSAdMediator.TAG, "Notification status violation, it should not come here");
            }
        } else {
            // Success prevention
            if (status == MediatorNotifyStatus.SUCCESS) {
                mLog.debug(GNSAdMediator.TAG, "Double notification prevention, already notified Video advertisement load success");
            }
            // Failure Prevention
            else if (status == MediatorNotifyStatus.FAIL) {
                mLog.debug(GNSAdMediator.TAG, "Double notification prevention, already notified Video advertisement load failure");
                // A repeated failure still clears the collection and preload flags, so a later
                // load can start even though the app is not told again.
                mMediator.setPlayableGettingFlag(false); // Stop processing for: error
                // Turn off ad playback preparation flag
                setPreloadStarting(false);
            }
            else {
                mLog.debug_e(GNSAdMediator.TAG, "Double notification prevention, already notified notification status violation, should not come here");
            }
        }
    }

    /**
     * Hook for subclasses. It does nothing here, so results are dropped unless it is overridden.
     */
    protected void executeCallbackListener(MediatorNotifyStatus status, GNSException e){};

    public void setPreloadStarting(boolean flag) {
        mPreloadStarting = flag;
    }

    public boolean getPreloadStarting() {
        return mPreloadStarting;
    }

    /**
     * When an ad with ad background preparation entered the background: Set a reload reservation flag
     *
     * @param flag true: Reload flag on Reload on return from background; false: Reload flag off
     */
    public void setReloadForReturn(boolean flag) {
        mReloadForReturn = flag;
    }

    /**
     * Get reservation flag for reloading in case of return from background
     *
     * @return Return true if reloading reservation is present
     */
    public boolean getReloadForReturn() {
        return mReloadForReturn;
    }

    protected GNSAdaptee.GNSAdapteeListener	mWorkerListener;
}

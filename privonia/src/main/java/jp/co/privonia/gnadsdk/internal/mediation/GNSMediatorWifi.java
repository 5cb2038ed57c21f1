/*
 * Loads every source of a zone at once. A single run of mGenerateTmpAd walks all of
 * mZoneInfo.zoneInfoSourceArray, reusing a ready playable or existing worker or creating one, and
 * either reports each ad ready or starts its preload. adapterDidReceiveAd adds ready ads to the
 * playable list. Once a priority ad is held, it clears the getting flag and, in the foreground,
 * the mediator's load request. didFailToLoadAdwithError forwards errors and clears the same flags
 * when no source is left or a priority ad is held. Only updateWorker posts a pass, which it does
 * when given zone info by setZoneInfo or start().
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * This class implements a mediation that prepares all ads of the zone at once. </br>
 * The Ad is generated as much as possible beforehand, </br>
 * and stored as PlayableAd. </br>
 */
class GNSMediatorWifi extends GNSMediatorAbstract implements GNSIMediator {

    private static final String TAG = "Wifi";

    /**
     * Method to generate a provisional Ad.
     */
    private Runnable mGenerateTmpAd = new Runnable(){
        // A single pass covers every source. Results of preloads started here arrive later through
        // the callbacks, which never post another pass.
        public void run() {
            mLog.debug(TAG, "TmpAD generation start");
            logWorkerList();
            logPlayableList();
            // In the background the whole pass is skipped. start() can repeat it later through
            // updateWorker.
            if (needTaskStop()) {
                mLog.debug(TAG, "it moved to the background so once it ended TmpAD generation task");
                return;
            }
            // Iterates the zone's own source array, so all sources are visited in one pass rather
            // than just the head of mSourceList.
            for (GNSZoneInfoSource source : mZoneInfo.zoneInfoSourceArray) {
                // An ad already waiting in the playable list is put back into the worker list and
                // reported as received at once.
                GNSAdaptee worker = findPlayableList(source);
                if (worker != null) {
                    mWorkerList.add(worker);
                    mLog.debug(TAG, "Since it is already in playback standby AD, TmpAD is created there " + source.adnetworkName);
                    adapterDidReceiveAd(worker);
                } else {
                    // Reuses a matching worker from the worker list and creates one only when none
                    // exists.
                    worker = findWorkerList(source);
                    if (worker == null) {
                        mLog.debug(TAG, "TmpAD Create " + source.adnetworkName);
                        // create unless there is already a preservation
                        worker = createAdaptee(source);
                    } // if worker

                    if (worker != null) {
                        // A worker with stock is reported now; otherwise its preload starts and
                        // its result arrives later.
                        if (worker.canShow()) {
                            mLog.debug(TAG, "There is already AD stock " + worker.getAdnetworkName());
                            adapterDidReceiveAd(worker);
                        } else {
                            mLog.debug(TAG, "preload start " + worker.getAdnetworkName());
                            worker.preload();
                        }
                    } else {
                        mLog.debug(TAG, "Deletion from unprocessed AD because creation failed " + source.adnetworkName);
                        // Removing the failed source shrinks mSourceList, and
                        // didFailToLoadAdwithError checks that size to decide whether loading has
                        // run out of sources.
                        mSourceList.remove(source);

                        // The error code separates an init failure from a failed adapter version
                        // compatibility check.
                        if (isCompatibilityAdapterVersion(source)) {
                            didFailToLoadAdwithError(
                                    new GNSException(
                                            source.adnetworkName,
                                            GNSException.ERR_ADNW_INIT_FAILED,
                                            null,
                                            source.asid
                                    )
                            );
                        } else {
                            didFailToLoadAdwithError(
                                    new GNSException(
                                            source.adnetworkName,
                                            GNSException.ERR_SDK_ADAPTER_VERSION_COMPATIBILITY,
                                            null,
                                            source.asid
                                    )
                            );
                        }
                    } // if
                } // if
            } // for
            mLog.debug(TAG, "TmpAD generation end");
            logWorkerList();
            logPlayableList();
        } // run
    }; // runnable

    /**
     * Any non-null info rebuilds the source list and posts a full pass, even the current object
     * again, and whatever the getting flag is. start() relies on this to rerun the current zone.
     */
    private synchronized void updateWorker(GNSZoneInfo zoneInfo) {
        if (zoneInfo != null) {
            mZoneInfo = zoneInfo;
            mLog.debug(TAG, "ZoneInfo update");

            createSourceList();

            mActivity.runOnUiThread(mGenerateTmpAd); // Start Generating Temp Ad
        } // if
    } // func updateWorker

    /**
     * Assumed to be called when Ad fetching is successful. </br>
     * @see GNSAdaptee.GNSAdapteeListener#adapterDidReceiveAd(GNSAdaptee)
    **/
    @Override
    public void adapterDidReceiveAd(GNSAdaptee worker) {
        mLog.debug(TAG, "Ad loading success " + worker.getAdnetworkName());

        // Results are dropped while no load is requested, and so is a worker without stock.
        if (!mGNSAdMediator.getPreloadStarting()) {
            mLog.debug(TAG, "Since the load request has not been made, the reproduction standby AD generation processing is stopped " + worker.getAdnetworkName());
            return;
        } else if (!worker.canShow()) {
            mLog.e(TAG, "Because there is no stock, stop playback standby AD generation processing. Apart from occurring in the mock, this pattern usually does not exist " + worker.getAdnetworkName());
            return;
        } // if

        execAddPlayable(worker);

        mLog.debug(TAG, "Determining whether it was possible to acquire a high priority AD from successful video advertisement loading " + worker.getAdnetworkName());
        // No further run is requested here, because the pass already started every source. A
        // priority ad only ends loading by clearing the flags.
        if ( isPriorityPlayableFlag() ) {
            setPlayableGettingFlag(false);

            if (!needTaskStop()) {
                mLog.debug(TAG, "Since it is foreground, the load request flag is turned off");
                mGNSAdMediator.setPreloadStarting(false);
            } else {
                mLog.debug(TAG, "Since it is background, do not turn off the load request flag");
            }
        }
    } // func adapterDidReceiveAd

    /**
     * When AD acquisition fails </br>
     * @see GNSAdaptee.GNSAdapteeListener#didFailToLoadAdwithError(GNSException)
     **/
    @Override
    public void didFailToLoadAdwithError(GNSException gnsException) {
        mLog.debug(TAG, "Ad loading failure " + gnsException.getAdnetworkName() + " " + gnsException.getCode() + ":" + gnsException.getMessage());

        if (!mGNSAdMediator.getPreloadStarting()) {
            mLog.debug(TAG, "Since load request has not been issued, load processing is stopped");
            return;
        } // if
        mLog.debug(TAG, "Ad loading failure " + gnsException.getAdnetworkName());

        // The error is passed on before the end-of-loading check.
        loadAdWithError(gnsException);

        mLog.debug(TAG, "Determine whether it was possible to acquire a high priority AD from ad load failure " + gnsException.getAdnetworkName());
        // Loading ends when no source is left or a priority ad is held; otherwise nothing more is
        // done. Example: with three sources and two failing to create, mSourceList drops to 1, so
        // neither condition holds and the method returns.
        if ( mSourceList.size() == 0 || isPriorityPlayableFlag() ) {
            setPlayableGettingFlag(false);

            if ( !needTaskStop() ) {
                mLog.debug(TAG, "Since it is foreground, the load request flag is turned off");
                // In the foreground the load request is cleared whether loading ended by a
                // priority ad or by running out of sources.
                mGNSAdMediator.setPreloadStarting(false);
            } else if (!mNeedNotify) {
                // if mNeedNotify is false, notification has been completed.
                mLog.debug(TAG, "Background and Successfully notified, so please turn off the load request flag");
                // In the background, a notification that has already been sent lets the request be
                // cleared; otherwise it is kept set.
                mGNSAdMediator.setPreloadStarting(false);
            } else {
                mLog.debug(TAG, "Do not turn off load request flag during background and success succeeded");
            }
         } // if
    } // func didFailToLoadAdwithError


    // *************************
    // GNSIMediator Method
    // *************************
    @Override
    public void init(Activity activity, String zoneId, String userAgent, Handler handler,
                     ArrayList<GNSAdaptee> workerList, LinkedList<GNSAdaptee> playableList,
                     GNSAdaptee.GNSAdapteeListener workerListener, GNSAdMediator adMediator) {
        mActivity = activity;
        mZoneId = zoneId;
        mUserAgent = userAgent;
        mHandler = handler;
        mWorkerList = workerList;
        mPlayableList = playableList;
        mWorkerListener = workerListener;
        mGNSAdMediator = adMediator;
        mLog = GNAdLogger.getInstance();
        // The source list starts empty and is rebuilt only in updateWorker.
        mSourceList = new ArrayList<GNSZoneInfoSource>();
    } // init

    @Override
    public synchronized void start() {
        mLog.debug(TAG, "start");
        // Get ZoneInfo
        if (mNewZoneInfo != null) {
            // When New ZoneInfo exists, update the workers with it
            mLog.debug(TAG, "start New ZoneInfo worker");
            // Pending zone info from the background is applied once and then cleared.
            updateWorker(mNewZoneInfo);
            mNewZoneInfo = null;
        } else if (mZoneInfo != null) {
            mLog.debug(TAG, "start ZoneInfo task");
            // The getting flag is cleared when loading ends, so a zone that has finished loading
            // is not passed again here.
            if (getPlayableGettingFlag()) {
                updateWorker(mZoneInfo);
            }
        } // if

        // The point where the Ad is being acquired is set
        setPlayableGettingFlag(true);
    } // func start

    @Override
    public void pause() {
        // Only logs; a running pass stops through its own needTaskStop check.
        mLog.debug(TAG, "pause");
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void destroy() {
        mLog.debug(TAG, "destroy");
    }


    @Override
    public void setPlayableGettingFlag(boolean flag ) {
        super.setPlayableGettingFlag(flag);
    }

    @Override
    public boolean getPlayableGettingFlag() {
        return super.getPlayableGettingFlag();
    }

    @Override
    public void setZoneInfo(GNSZoneInfo zoneInfo) {
        if (!needTaskStop()) {
            // In the background the info is kept in mNewZoneInfo, replacing any pending one, and
            // start() runs the pass later.
            updateWorker(zoneInfo);
        } else {
            mNewZoneInfo = zoneInfo;
        }
    }

    @Override
    public void resetZoneInfo() {
        mLog.debug(TAG, "Zone information reset");
        // mZoneInfo stays non-null, so start() can still run a pass over this fresh object while
        // the getting flag is set.
        mZoneInfo = new GNSZoneInfo();
    } // func resetZoneInfo

    @Override
    public void setNeedNotify(boolean bNeedNotify) {
        // Read by didFailToLoadAdwithError: while this is true in the background, the load request
        // stays set after loading ends.
        mNeedNotify = bNeedNotify;
    }

    @Override
    public boolean getNeedNotify() {
        return mNeedNotify;
    }

}

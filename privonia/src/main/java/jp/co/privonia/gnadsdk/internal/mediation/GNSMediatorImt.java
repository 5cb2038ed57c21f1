/*
 * Fetches ads for a zone one source at a time. mGenerateTmpAd runs on the UI thread and takes the
 * head of mSourceList. It reuses a ready playable or an existing worker, or creates one, then
 * either reports the ad ready at once or starts its preload. Success and failure are handled by
 * adapterDidReceiveAd and didFailToLoadAdwithError, which ask requestNextPrepare for the next run
 * until a priority ad is held or no source is left. The playable-getting flag gates every new run,
 * while the mediator's preload-starting flag decides whether results are acted on at all.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * This class implements a mediation that generates one ad at a time.
 */
class GNSMediatorImt extends GNSMediatorAbstract implements GNSIMediator {

    private static final String TAG = "Imt";

    /**
     * Method to generate a provisional Ad.
     */
    private Runnable mGenerateTmpAd = new Runnable() {
        // Handles one source per run, always the one at index 0. A run never schedules another
        // itself; the chain continues only through the success or failure callback it triggers,
        // either directly or after a preload.
        public void run() {
            mLog.debug(TAG, "TmpAD generation processing start");

            // In the background the run ends here without touching any flag, so start() can later
            // resume the chain through requestNextPrepare.
            if (needTaskStop()) {
                mLog.debug(TAG, "it moved to the background so once it ended TmpAD generation task");
                return;
            }
            // Once a priority ad is held, no more sources are tried. The held ad is passed through
            // adapterDidReceiveAd, which clears the getting flag and, in the foreground, the load
            // request, as a normal success would.
            if (isPriorityPlayableFlag()) {
                mLog.debug(TAG, "Since we already acquired a high priority AD, it ends. Since it is foreground, the load request flag is turned off");
                GNSAdaptee playable = getPriorityPlayable();
                if (playable != null) {
                    adapterDidReceiveAd(playable);
                }
                return;
            }

            mLog.debug(TAG, "Number of unprocessed AD remaining " + mSourceList.size());
            if (mSourceList.size() > 0) {

                GNSZoneInfoSource source = mSourceList.get(0);

                mLog.debug(TAG, "Start TmpAD generation processing " + source.adnetworkName);
                // An ad already waiting in the playable list is put back into the worker list and
                // reported as received straight away, with no new load.
                GNSAdaptee worker = findPlayableList(source);
                if (worker != null) {
                    mWorkerList.add(worker);
                    mLog.debug(TAG, "Since it is already in playback standby AD, TmpAD is created there " + source.adnetworkName);
                    adapterDidReceiveAd(worker);
                } else {
                    // Reuses a worker already in the worker list for this source, and creates one
                    // only when none matches.
                    worker = findWorkerList(source);
                    if (worker == null) {
                        mLog.debug(TAG, "Create TmpAD " + source.adnetworkName);
                        worker = createAdaptee(source);
                    }
                    
                    if (worker != null) {
                        // A worker that already holds stock is reported at once; otherwise its
                        // preload starts and the outcome arrives later.
                        if (worker.canShow()) {
                            mLog.debug(TAG, "There is already AD stock " + worker.getAdnetworkName());
                            adapterDidReceiveAd(worker);
                        } else {
                            mLog.debug(TAG, "preload start " + worker.getAdnetworkName());
                            worker.preload();
                        }
                    } else {
                        mLog.debug(TAG, "Deletion from unprocessed AD because creation failed " + source.adnetworkName);
                        // The failed source must be removed before reporting, because the next run
                        // takes index 0 again and would retry the same source. Example: with
                        // sources [A, B, C] and A failing to create, the list becomes [B, C], and
                        // didFailToLoadAdwithError sees a size of 2 and asks for a run on B.
                        mSourceList.remove(source);

                        // The error code separates a source whose adapter version check passes (an
                        // init failure) from one whose adapter fails the compatibility check.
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
                    }
                }
            } else {
                mLog.debug(TAG, "TmpAD geneation processing end");
                // No source is left, so clearing the flag makes requestNextPrepare stop posting
                // runs.
                setPlayableGettingFlag(false);
            }
        }
    };

    /**
     * Acts only on a non-null object that differs from the current one by identity, not content,
     * so passing the same reference again does nothing. The source list is rebuilt before the
     * first run is requested.
     */
    private synchronized void updateWorker(GNSZoneInfo zoneInfo) {
        if (zoneInfo != null && mZoneInfo != zoneInfo) {
            mZoneInfo = zoneInfo;
            mLog.debug(TAG, "ZoneInfo update");
            mLog.debug(TAG, "ZoneInfo adSource count=" + mZoneInfo.zoneInfoSourceArray.size());
            createSourceList();
            requestNextPrepare();
        }
    }

    /**
     * Posts a run only while the getting flag is set. runOnUiThread runs the action at once when
     * called on the UI thread, so requests made inside a run or its callbacks nest rather than
     * queue.
     */
    private void requestNextPrepare() {
        mLog.debug(TAG, "TmpAD preparation execution request");
        if (getPlayableGettingFlag()) {
            mLog.debug(TAG, "TmpAD preparation execution");
            mActivity.runOnUiThread(mGenerateTmpAd);
        }
    }

    /**
     * Assumed to be called when Ad fetching is successful. </br>
     * @see GNSAdaptee.GNSAdapteeListener#adapterDidReceiveAd(GNSAdaptee)
     **/
    @Override
    public void adapterDidReceiveAd(GNSAdaptee worker) {
        mLog.debug(TAG, "Ad loading success " + worker.getAdnetworkName());
        // Results that arrive while no load is requested are ignored, and so is a worker without
        // stock; in both cases nothing reaches the playable list.
        if (!mGNSAdMediator.getPreloadStarting()) {
            mLog.debug(TAG, "Since the load request has not been made, the reproduction standby AD generation processing is stopped " + worker.getAdnetworkName());
            return;
        } else if (!worker.canShow()) {
            mLog.e(TAG, "Because there is no stock, stop playback standby AD generation processing. Apart from occurring in the mock, this pattern usually does not exist " + worker.getAdnetworkName());
            return;
        }

        execAddPlayable(worker);

        // Good priority AD does not exist here
        if (!isPriorityPlayableFlag()) {
            mLog.debug(TAG, "Since a high priority AD can not be acquired, the next TmpAD is generated");
            requestNextPrepare();
        } else {
            // A priority ad is in hand, so the chain stops. In the foreground the mediator's load
            // request is also cleared; in the background it is left set.
            setPlayableGettingFlag(false);

            if (!needTaskStop()) {
                mLog.debug(TAG, "Since it is foreground, the load request flag is turned off");
                mGNSAdMediator.setPreloadStarting(false);
            } else {
                mLog.debug(TAG, "Since it is background, do not turn off the load request flag");
            }
        }
    }

    /**
     * When AD acquisition fails </br>
     * @see GNSAdaptee.GNSAdapteeListener#didFailToLoadAdwithError(GNSException)
     **/
    @Override
    public void didFailToLoadAdwithError(GNSException gnsException) {
        mLog.debug(TAG, "Ad loading failed " + gnsException.getAdnetworkName() + " " + gnsException.getCode() + ":" + gnsException.getMessage());
        if (!mGNSAdMediator.getPreloadStarting()) {
            mLog.debug(TAG, "Since load request has not been issued, load processing is stopped");
            return;
        }
        mLog.debug(TAG, "Ad loading failed " + gnsException.getAdnetworkName());
        // The error is passed on before deciding whether to continue.
        loadAdWithError(gnsException);

        // The chain ends when no source is left or a priority ad is held; otherwise the next
        // source is tried.
        if (mSourceList.size() == 0 || isPriorityPlayableFlag()) {
            setPlayableGettingFlag(false);

            if (!needTaskStop()) {
                mLog.debug(TAG, "Since it is foreground, the load request flag is turned off");

                // In the foreground a held priority ad is delivered again through
                // adapterDidReceiveAd, which clears the load request itself. Without one, the
                // request is cleared here directly.
                if (isPriorityPlayableFlag()) {
                    GNSAdaptee playable = getPriorityPlayable();
                    if (playable != null) {
                        adapterDidReceiveAd(playable);
                    }
                } else {
                    mGNSAdMediator.setPreloadStarting(false);
                }
            } else if (!mNeedNotify) {
                // if mNeedNotify is false, notification has been completed.
                mLog.debug(TAG, "Since the background and success notification has been completed, the load request flag is turned off");
                mGNSAdMediator.setPreloadStarting(false);
            } else {
                mLog.debug(TAG, "Do not turn off load request flag during background and success succeeded");
            }
        } else {
            mLog.debug(TAG, "Since there is an unprocessed AD and a high-priority AD can not be acquired, the next TmpAD is generated");
            requestNextPrepare();
        }
    }

    @Override
    public void init(Activity activity, String zoneId, String userAgent, Handler handler,
                     ArrayList<GNSAdaptee> workerList, LinkedList<GNSAdaptee> playableList,
                     GNSAdaptee.GNSAdapteeListener workerListener, GNSAdMediator adMediator) {
        this.mActivity = activity;
        this.mZoneId = zoneId;
        this.mUserAgent = userAgent;
        this.mHandler = handler;
        // The worker and playable lists are the caller's own objects, assigned by reference, so
        // every addition made here is visible to the caller.
        this.mWorkerList = workerList;
        this.mPlayableList = playableList;
        this.mWorkerListener = workerListener;
        this.mGNSAdMediator = adMediator;
        mLog = GNAdLogger.getInstance();
        // The source list starts empty and is rebuilt only inside updateWorker.
        mSourceList = new ArrayList<GNSZoneInfoSource>();
    }

    @Override
    public synchronized void start() {
        mLog.debug(TAG, "start");
        // Zone info that was left pending while in the background takes precedence and is applied
        // once. Otherwise an existing zone just resumes its chain.
        if (mNewZoneInfo != null) {
            updateWorker(mNewZoneInfo);
            mNewZoneInfo = null;
        } else if (mZoneInfo != null) {
            requestNextPrepare();
        }
        // The flag is set only after the calls above, so requestNextPrepare inside them posts a
        // run only if the flag was already set before start().
        setPlayableGettingFlag(true);
    }

    @Override
    public void pause() {
        // Only logs; runs stop through their own needTaskStop check instead.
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
        // In the foreground the update and the first run happen now. In the background the info
        // waits in mNewZoneInfo, replacing any earlier pending info, until start() applies it.
        if (!needTaskStop()) {
            mLog.debug(TAG, "Zone information immediate update");
            updateWorker(zoneInfo);
        } else {
            mLog.debug(TAG, "Update zone information after returning from background");
            mNewZoneInfo = zoneInfo;
        }
    }

    @Override
    public void resetZoneInfo() {
        mLog.debug(TAG, "Zone information reset");
        // A fresh object, so any later non-null zone info differs by identity and passes the check
        // in updateWorker.
        mZoneInfo = new GNSZoneInfo();
    }

    @Override
    public void setNeedNotify(boolean bNeedNotify) {
        // Read by didFailToLoadAdwithError: while this is true in the background, the load request
        // stays set even after the chain ends.
        mNeedNotify = bNeedNotify;
    }

    @Override
    public boolean getNeedNotify() {
        return mNeedNotify;
    }



}

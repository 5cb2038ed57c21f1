/*
 * Loads ads for one zone from its prioritised ad sources and tracks them in three lists.
 * mSourceList holds sources not yet finished, mWorkerList holds adaptees that were created and
 * started, and mPlayableList holds adaptees ready to show. createSourceList fills the pending list
 * and createAdaptee starts a worker for a source. execAddPlayable moves a ready worker into the
 * playable list, drops its source and may report SUCCESS to mGNSAdMediator. loadAdWithError drops
 * the failed entry and reports FAIL once nothing is pending, loading or playable.
 * isPriorityPlayableFlag decides whether the best playable ad may be taken now or must wait for a
 * higher source still pending.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.co.privonia.gnadsdk.common.GNAdConstants;
import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * アダプタークラスコントローラ<br/>
 * Controller serving as a hub between multiple ad network components.<br/>
 * Check the status as a medium<br/>
 */

public abstract class GNSMediatorAbstract {

    /** log tag */
    private static final String TAG = "Abst";

    protected GNAdLogger mLog;
    protected Activity mActivity;
    protected Handler mHandler;
    /**
     * Zone settings whose zoneInfoSourceArray gives source priority, highest first; a null entry
     * marks the end for every loop here that checks for it.
     */
    protected GNSZoneInfo mZoneInfo;
    protected GNSZoneInfo mNewZoneInfo;
    protected ArrayList<GNSZoneInfoSource> mSourceList;
    protected ArrayList<GNSAdaptee> mWorkerList;
    protected LinkedList<GNSAdaptee> mPlayableList;
    /**
     * When true, execAddPlayable sends SUCCESS once a playable ad exists; stop treats false as
     * "already notified".
     */
    protected boolean mNeedNotify;
    protected boolean mPlayableGetFlag = false;
    /**
     * Attached to every worker in createAdaptee before that worker is started.
     */
    protected GNSAdaptee.GNSAdapteeListener mWorkerListener;

    protected String mUserAgent;

    protected String mZoneId;

    protected GNSAdMediator mGNSAdMediator;

    /**
     * Called by the error-removal methods when a matching worker turns out to be showable, so it
     * is handled as a received ad instead of a failure.
     */
    protected abstract void adapterDidReceiveAd(GNSAdaptee adaptee);
    /**
     * タスクを停止すべきか判定する（メディエーターが無い場合も停止扱い）
     */
    protected boolean needTaskStop() {
        // A missing mediator counts as a stop, so callers skip notifying and creating workers.
        if (mGNSAdMediator == null) {
            mLog.debug(TAG,  "needTaskStop() mGNSVideoMediator does not exist.");
        }
        if ( mGNSAdMediator == null || mGNSAdMediator.needTaskStop()) {
            return true;
        }
        return false;
    }

    /**
     * 動画広告停止処理（for Videoのみ）
     * 読み込み完了前であればバックグラウンドでも読み込みを継続する。
     */
    protected void stop() {
        mLog.debug(TAG,  "stop");
        // Only acts while a preload is in progress: it marks a reload for when the app returns,
        // and clears the preload flag only if success was already notified, otherwise loading
        // continues in the background.
        if (mGNSAdMediator.getPreloadStarting()) {
            //動画を読み込んでいる間にsuspendされた
            mLog.debug(TAG,  "******Move to background during load request******");

            // バックグラウンドから戻ってWorkerを追加したときに必要なので、保持
            mGNSAdMediator.setReloadForReturn(true);

            // 成功通知前であればロードを継続し、通知済みであればロード中フラグを落とす
            mLog.debug(TAG,  "Since the load request flag is on, it is determined whether to continue processing in the background");
            if (mNeedNotify == false) {
                // 通知済みとみなしてロード中フラグを落とす
                mLog.debug(TAG,  "Success notification has been done so load in progress flag off");
                mGNSAdMediator.setPreloadStarting(false);
            } else {
                // 成功通知は終わっていないので、遅延ロード継続
                mLog.debug(TAG,  "As the success notice is notified, the load request flag remains on");
            }

        } else {
            mLog.debug(TAG,  "moved to the background but not in the load request");
        }
    }

    /**
     * TmpADでエラー停止処理
     * @param adsourceId エラーとなったアドソースID
     */
    private boolean removeWorkerByAdsourceId(String adsourceId) {
        // Takes the first pending source whose asid equals the id, then the first worker whose
        // asid contains it; the method returns right after removing so the for-each loops never
        // iterate over a changed list.
        for(GNSZoneInfoSource source : mSourceList) {
            if (source != null && source.asid.equals(adsourceId)) {

                for(GNSAdaptee worker : mWorkerList) {
                    // nullの場合は無視
                    if (worker != null && worker.mAsid.contains(adsourceId)) {

                        // リクエスト時間経過による失敗時は、次のゾーンへいくために、未処理ADから削除する。
                        // 成功しているゾーンは、Listからも無視するようになる
                        // ロードしている途中のADがあったとしても、そのあとの失敗通知をもって次のゾーンへいくため、失敗とみなす。

                        if (worker.canShow() == false) {
                            // 表示可能フラグを持っていなければ、処理終了のコールバックが来たものと思われる
                            mLog.debug(TAG,  "by AdsourceId. Since it could not be processed, it was deleted from raw AD " + source.adnetworkName + " " + source.asid);
                            // 未処理ADから削除
                            mSourceList.remove(source);
                            mLog.debug(TAG,  "by AdsourceId. Deleted from TmpAD because it could not be processed " + worker.getAdnetworkName() + " " + worker.mAsid);
                            // TmpADから削除
                            mWorkerList.remove(worker);
                            // ログ出力
                            logSourceList();
                            logWorkerList();
                            return true;
                        } else {
                            // 表示可能フラグを持っているものは、再生待ちADとして扱う
                            mLog.debug(TAG,  "by AdsourceId. There was no inventory callback but stocked (remedy measures) " + source.adnetworkName + " " + source.asid);
                            adapterDidReceiveAd(worker);
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * TmpADでエラー停止処理
     * @param adnetworkName エラーとなったADネットワーク名
     */
    private boolean removeWorkerByAdnetworkName(String adnetworkName) {
        // Same as removeWorkerByAdsourceId, but matches sources by equal network name and workers
        // whose network name contains it; used when the error carries an empty source id.
        for(GNSZoneInfoSource source : mSourceList) {
            if (source != null && source.adnetworkName.equals(adnetworkName)) {

                for(GNSAdaptee worker : mWorkerList) {
                    // nullの場合は無視
                    if (worker != null && worker.getAdnetworkName().contains(adnetworkName)) {

                        // リクエスト時間経過による失敗時は、次のゾーンへいくために、未処理ADから削除する。
                        // 成功しているゾーンは、Listからも無視するようになる
                        // ロードしている途中のADがあったとしても、そのあとの失敗通知をもって次のゾーンへいくため、失敗とみなす。

                        if (worker.canShow() == false) {
                            // 表示可能フラグを持っていなければ、処理終了のコールバックが来たものと思われる
                            mLog.debug(TAG,  "Since it could not be processed, it was deleted from raw AD " + source.adnetworkName + " " + source.asid);
                            // 未処理ADから削除
                            mSourceList.remove(source);
                            mLog.debug(TAG,  "Deleted from TmpAD because it could not be processed " + worker.getAdnetworkName());
                            // TmpADから削除
                            mWorkerList.remove(worker);
                            // ログ出力
                            logSourceList();
                            logWorkerList();
                            return true;
                        } else {
                            // 表示可能フラグを持っているものは、再生待ちADとして扱う
                            mLog.debug(TAG,  "There was no inventory callback but stocked (remedy measures) " + source.adnetworkName + " " + source.asid);
                            adapterDidReceiveAd(worker);
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * TmpADリストから取り出し
     * @param source
     * @return 見つからない場合はnull
     */
    protected GNSAdaptee findWorkerList(GNSZoneInfoSource source) {
        // Exact asid match on the first worker found; any exception while scanning, such as a null
        // worker, is logged and yields null.
        GNSAdaptee result = null;
        try {
            for (GNSAdaptee worker : mWorkerList) {
                if (worker.mAsid.equals(source.asid)) {
                    result = worker;
                    break;
                }
            }
        } catch (Exception e) {
            mLog.debug_e(TAG,  "findWorkerList");
            mLog.debug_e(TAG,  e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * プレイリストから取り出し
     * @param source
     * @return 見つからない場合はnull
     */
    protected GNSAdaptee findPlayableList(GNSZoneInfoSource source) {
        // Same lookup as findWorkerList, run on the playable list instead.
        GNSAdaptee result = null;
        try {
            for (GNSAdaptee worker : mPlayableList) {
                if (worker.mAsid.equals(source.asid)) {
                    result = worker;
                    break;
                }
            }
        } catch (Exception e) {
            mLog.debug_e(TAG,  "findPlayableList");
            mLog.debug_e(TAG,  e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * PlayableAdから優先順位が高い広告のAdapteeを取り出す
     * @return 見つからない場合はnull
     */
    protected GNSAdaptee getPriorityPlayable() {
        // Walks sources in priority order and returns the first playable worker matching one, so
        // sources [A, B, C] with playable [C, B] yields B; a null worker stops the scan for that
        // source only.
        for (GNSZoneInfoSource source : mZoneInfo.zoneInfoSourceArray) {
            // nullが見つかった時点で打ち切り
            if (source == null) {
                break;
            }
            for (GNSAdaptee worker : mPlayableList) {
                if (worker == null) {
                    break;
                }
                if (source.asid.equals(worker.mAsid)) {
                    return worker;
                }
            }
        }
        return null;
    }

    // 未処理ADのログ出力は行わない
    protected void logSourceList() {
    }
    // TmpADのログ出力用
    protected void logWorkerList() {
        // Builds a line such as "A(o),B(x)," where (o) marks a source that has a worker in
        // mWorkerList, in zone priority order.
        if (mLog.getPriority() > 3) {
            // ログレベル Debugモードのみ
            return;
        }
        String list = "";
        for (GNSZoneInfoSource source : mZoneInfo.zoneInfoSourceArray) {
            // nullが見つかった時点で打ち切り
            if (source == null) {
                break;
            }
            boolean find = false;

            list += source.adnetworkName;
            for (GNSAdaptee worker : mWorkerList) {
                // nullが見つかった時点で打ち切り
                if (worker == null) {
                    break;
                }
                if (source.asid.equals(worker.mAsid)) {
                    find = true;
                    break;
                }
            }

            if (find) {
                list += "(o)";
            } else {
                list += "(x)";
            }
            list += ",";
        }
        mLog.debug(TAG,  "TmpAD" + "(" + mWorkerList.size() + ") priority High " + list + " priority Low");
    }

    // Playable用のログ出力用
    protected void logPlayableList() {
        // Same format as logWorkerList, but (o) marks a source that has a worker in mPlayableList.
        if (mLog.getPriority() > 3) {
            // ログレベル Debugモードのみ
            return;
        }
        String list = "";
        for (GNSZoneInfoSource source : mZoneInfo.zoneInfoSourceArray) {
            // nullが見つかった時点で打ち切り
            if (source == null) {
                break;
            }
            boolean find = false;

            list += source.adnetworkName;
            for (GNSAdaptee worker : mPlayableList) {
                // nullが見つかった時点で打ち切り
                if (worker == null) {
                    break;
                }
                if (source.asid.equals(worker.mAsid)) {
                    find = true;
                    break;
                }
            }

            if (find) {
                list += "(o)";
            } else {
                list += "(x)";
            }
            list += ",";
        }
        mLog.debug(TAG,  "Play standby Ad" + "(" + mPlayableList.size() + ") priority High " + list + " priority Low");
    }

    /**
     * PlayableAd保有状況フラグ設定（設定中の場合はtrue）
     * @param flag
     */
    protected void setPlayableGettingFlag(boolean flag) {
        mLog.debug(TAG,  "Play standby Ad acquisition processing flag set " + flag);
        mPlayableGetFlag = flag;
    }

    /**
     * PlayableAd保有状況フラグ（設定中の場合はtrue）
     */
    protected boolean getPlayableGettingFlag() {
        mLog.debug(TAG,  "Play standby Ad acquisition processing flag " + mPlayableGetFlag);
        return mPlayableGetFlag;
    }

    // Zone Info 設定
    protected void createSourceList() {
        // Resets the pending list to the full zone order, copying null entries as they are, which
        // is why other loops skip null sources; nothing happens when mZoneInfo is null.
        if (mZoneInfo != null) {
            mLog.debug(TAG,  "Initialize raw Ad");
            mSourceList.clear();
            // 未処理のsourceList生成
            for(GNSZoneInfoSource source : mZoneInfo.zoneInfoSourceArray) {
                mSourceList.add(source);
            }
        }
    }

    /**
     * Adapteeオブジェクトを生成
     * @param source
     * @return 実態
     */
    protected GNSAdaptee createAdaptee(GNSZoneInfoSource source) {
        // Returns null when the factory gives nothing, the worker is disabled, or the task should
        // stop; only a worker that passes all three is wired, started, resumed and added to
        // mWorkerList.
        GNSAdaptee worker = GNSAdaptee.createWorker(source);

        if (worker == null || worker.isEnable() == false) {
            // 生成できなかった場合、または
            // 利用可能状態でない場合(worker.isEnableがfalse)
            mLog.debug(TAG,  "TmpAd generation failure " + source.adnetworkName);
            if (worker == null) {
                mLog.debug(TAG,  "TmpAd is null " + source.adnetworkName);
            } else if (worker.isEnable() == false){
                mLog.debug(TAG,  "TmpAd is Empty " + source.adnetworkName);
            }
            return null;
        } else {
            //Worker生成ごとに処理停止フラグを確認
            if (needTaskStop()) {
                return null;
            }
            //Worker生成
            worker.setAdapterWorkerListener(mWorkerListener);
            worker.setUp(mActivity, mZoneId, mZoneInfo, source, mUserAgent, mGNSAdMediator);
            worker.start();
            worker.resume(mActivity);
            mWorkerList.add(worker);
            mLog.debug(TAG,  "TmpAd generation " + source.adnetworkName);
            return worker;
        }
    }

    /**
     * 優先順位が高いPlayable広告の保持して、かつ
     * 処理待ちキューに優先順位が高い広告の次の広告があるなら、再生待ちキューから優先順位が高いものを取得する。　を判定
     * @return trueなら優先順位高い広告のゲットを許可
     */
    protected boolean isPriorityPlayableFlag() {

        // 優先順位が高い広告が再生待ちキューにあるなら取得
        // 優先順位が高い広告が、再生待ちキューになく、処理待ちキューにあるなら待機

        mLog.debug(TAG,  "Acquisition judgment of Ad with high priority");
        // With no playable ad there is nothing to take yet, whatever is pending.
        if (mPlayableList.size() == 0) {
            // 再生待ちAdがないので待機
            mLog.debug(TAG,  "There is no playback standby Ad yet");
            return false;
        }

        //----------------------------------------------------------------------
        if (mPlayableList.size() > 0 && mSourceList.size() > 0) {
            // 次に処理するゾーンの情報を取得
            GNSZoneInfoSource currentSource = mSourceList.get(0);

            // 優先順位が高い広告の情報を再生待ちキューから取得
            // 見つからない場合はnull
            GNSAdaptee priorityWorker = getPriorityPlayable();

            // Whichever of the top playable ad or the next pending source comes first in zone
            // order wins. Zone [A, B, C], pending [A, C], playable [B] waits on A and returns
            // false. Pending [C] with playable [B] returns true. If neither is found, control
            // falls through to false while sources are pending.
            if (currentSource != null && priorityWorker != null) {
                mLog.debug(TAG,  "Next untreated Ad " + currentSource.adnetworkName);
                //現在処理している広告アイテムよりも優先順位が高い広告を再生待ちキューに保持しているなら、その広告を再生する
                for (GNSZoneInfoSource source : mZoneInfo.zoneInfoSourceArray) {
                    if (source.asid.equals(priorityWorker.mAsid)) {
                        // 再生待ちの広告が次に処理する広告より先に見つかった場合は再生可能とする
                        logPlayableList();
                        return true;

                    } else if (source.asid.contains(currentSource.asid)) {
                        // 次に処理する広告が先に見つかった場合は待機
                        logPlayableList();
                        return false;
                    }
                }
            }
        }
        //----------------------------------------
        // 広告未処理 null or 劣後処理判断(ガード)
        //----------------------------------------
        if (mPlayableList.size() > 0 && mSourceList.size() == 0) {
            // 他の未処理広告がなく、再生待ち広告があるなら優先順位が高い広告の取得を許可
            mLog.debug(TAG,  "Because there is no unprocessed AD, AD with high priority can be obtained");
            return true;
        }
        mLog.debug(TAG,  "can not acquire a high priority AD");
        return false;
    }

    /**
     * Any exception inside the main block is logged and swallowed, so the caller never sees a
     * failure from here.
     */
    protected void execAddPlayable(GNSAdaptee worker) {
        mLog.debug(TAG,  "Play standby AD addition processing " + worker.getAdnetworkName());
        logSourceList();
        logWorkerList();
        logPlayableList();
        //------------------------------
        // 再生待ちリストに追加
        // 表示可能状態だったらplayableListに追加
        //------------------------------
        try {
            // Workers that cannot show are still removed from the pending list below; they just
            // never become playable.
            if (worker.canShow()) {

                boolean flag = false;
                for (GNSAdaptee tmpAd : mPlayableList) {
                    // 同じIDの広告アイテム(動画)がすでに存在しているなら、追加しない
                    if (worker.mAsid.contains(tmpAd.mAsid)) {
                        flag = true;
                    }
                }
                if (!flag) {
                    // すでに存在している広告アイテムではないので、再生リストへ追加
                    mPlayableList.add(worker);
                } else {
                    mLog.debug(TAG,  "Do not add to playback standby AD because it has already been added " + worker.getAdnetworkName());
                }
            }


            //------------------------------
            // 未処理ADリストから削除
            //------------------------------
            for (GNSZoneInfoSource source : mSourceList) {
                if (source == null) {
                    continue;
                }
                if (worker.mAsid.equals(source.asid)) {
                    // 未処理ADリストから削除
                    mLog.debug(TAG,  "Since it has been processed, it is deleted from raw AD " + source.asid + ": " + source.adnetworkName);
                    // Exact asid match; the break right after the removal keeps the for-each from
                    // iterating over the changed list.
                    mSourceList.remove(source);
                    break;
                }
            }

            //------------------------------
            // いずれかの広告の再生準備完了(+動画再生準備完了も含む)の通知
            //------------------------------
            mLog.debug(TAG,  "Load notice required:" + mNeedNotify);

            // 処理後のリスト状況をログ出力
            logSourceList();
            logWorkerList();
            logPlayableList();
            // mNeedNotify is not cleared here, so every later addition while it stays true sends
            // another SUCCESS; in the background (needTaskStop) the notice is skipped.
            if (mNeedNotify && mPlayableList.size() >= 1) {
                // 再生待ちADが1件以上ある場合
                if(needTaskStop() == false) {
                    // バックグラウンドではないときだけコールを通す
                    mGNSAdMediator.notifyAd(GNSAdMediator.MediatorNotifyStatus.SUCCESS, new GNSException(GNSException.ADNETWORK_PRIVONIA, 0));
                } else {
                    mLog.debug(TAG,  "In the background do not notify you even if the video advertisement load succeeded。");
                }
            }

        } catch (Exception e) {
            mLog.debug_e(TAG,  "Play wait AD addition processing error");
            mLog.debug_e(TAG,  e.getMessage());
        }

        mLog.debug(TAG,  "Playback standby After AD addition processing");
        logSourceList();
        logWorkerList();
        logPlayableList();
    }
    /**
     * Adaptersが読み込みエラーを返したときの処理
     */
    protected void loadAdWithError(final GNSException e) {

        //-----------------------------------------------------------------
        // 失敗した広告を未処理ADとTmpADから削除し、
        // 全て処理済みなら失敗を通知
        //-----------------------------------------------------------------

        mLog.debug(TAG,  "loadAdWithError " + e.getAdnetworkName() + " asid=" + e.getAdsourceId());
        logSourceList();
        logWorkerList();
        logPlayableList();

        // Removal errors are logged and do not stop the counting and failure check below.
        try {
            // 失敗した広告の情報をもとに、リストから削除する。

            //-------------------------------------------------------------
            // 未処理ADから失敗した広告があれば削除
            // TmpADから失敗した広告があれば削除
            //-------------------------------------------------------------
            if (e.getAdsourceId().equals("") == false) {
                // A non-empty source id is the more exact key; only when it is empty does matching
                // fall back to the network name.
                removeWorkerByAdsourceId(e.getAdsourceId());
            } else {
                removeWorkerByAdnetworkName(e.getAdnetworkName());
            }

        } catch (Exception e2) {
            mLog.debug_e(TAG,  "Unprocessed AD & TmpAD deletion error");
            mLog.debug_e(TAG,  e2.getMessage());
        }

        //-------------------------------------------------------------
        // TmpADから再生可能な広告をカウント
        //-------------------------------------------------------------
        int processing = 0;      // 未処理の数
        int playable = 0;         // 再生可能の数
        GNSAdaptee.GNSAdapteeStatus status = null;
        // INIT workers are still loading and EXISTS workers can show; any other status counts as
        // neither.
        for (GNSAdaptee worker : mWorkerList) {
            status = worker.getStatus();
            if (status == GNSAdaptee.GNSAdapteeStatus.INIT) {
                // 未処理
                processing += 1;
            } else if (status == GNSAdaptee.GNSAdapteeStatus.EXISTS) {
                // 表示可能
                playable += 1;
            }
        }
        mLog.debug(TAG,  "Number of raw ADNWs in TmpAD=" + processing);
        mLog.debug(TAG,  "Number of reproducible ADNWs in TmpAD=" + playable);

        logSourceList();
        logWorkerList();
        //---------------------------
        // 次のゾーンへ進む
        //---------------------------
        // 未処理ADが残っておらず、TmpADにも処理が実行中のタスクがない、かつ
        // TmpADに表示可能な広告がない場合、失敗とする
        if (processing == 0 && playable == 0 && mSourceList.size() == 0) {

            // ロード完了フラグをおとす
            if(needTaskStop() == false) {
                // FAIL is reported only when no source is pending and no worker is loading or
                // showable, so one worker still in INIT keeps the load waiting. The
                // playable-getting flag below is cleared even in the background.
                mGNSAdMediator.notifyAd(GNSAdMediator.MediatorNotifyStatus.FAIL, e);
                // 読み込み中フラグ解除
                mLog.debug(TAG,  "Load request in progress flag off");
                mGNSAdMediator.setPreloadStarting(false);
            } else {
                mLog.debug(TAG,  "We do not notify you even if video ad loading fails in the background。");
            }

            // ロード完了なので、再生待ちADを取得中のフラグは必ずfalseとして良い
            setPlayableGettingFlag(false);

        }
    }

    /**
     * Returns false only for RewardVideo sources whose stored adapter version is below "6.6.0",
     * compared number by number. Every other case returns true.
     */
    protected boolean isCompatibilityAdapterVersion(final GNSZoneInfoSource source) {

        if (source.zoneType == GNSZoneInfo.ZoneType.RewardVideo) {

            // The stored adapter version is read from preferences keyed by the zone type name.
            String sourceVersion = GNSPrefUtil.getAdapterVersion(mActivity, source.zoneType.toString());
            // A negative comparison means the stored version is older than the required one.
            if (compareVersion(sourceVersion, GNAdConstants.COMPATIBILITY_REWARD_ADAPTER_VERSION) < 0) {
                return false;
            }
        } else if (source.zoneType == GNSZoneInfo.ZoneType.FullscreenInterstitial) {
			String sourceVersion = GNSPrefUtil.getAdapterVersion(mActivity, source.zoneType.toString());
    	}
    	return true;
    }

    /** Compares dotted versions part by part as numbers, so "10.0.0" is above "6.6.0". */
    private static int compareVersion(String version, String other) {
        // Splits on a literal dot and treats missing parts as 0, so "6.6" equals "6.6.0". "6.5.9"
        // against "6.6.0" differs at the second part (5 vs 6) and returns a negative value. A
        // non-numeric part makes parseInt throw NumberFormatException, which is not caught here.
        String[] parts = version.split("\\.");
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            if (part != otherPart) {
                return Integer.compare(part, otherPart);
            }
        }
        return 0;
    }

}

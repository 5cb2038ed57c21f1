/*
 * Draws a random number from 0 to 99 and keeps it for later reading, and decides whether a zone
 * has reached its cap on ad starts. addStartCnt and checkShowCntOver build the same count key (the
 * zone type name, or "video" for RewardVideo) and the same window (zoneinfoReset minutes in
 * milliseconds). This means counts recorded by the first are the counts read by the second.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.content.Context;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

/**
 * 広告の確率抽選と表示回数制限を扱うクラス<br/>
 */

public class GNSMediationAdTerm { // ゾーン別の取り決め
    private static final String TAG = "Term";

    // 最後に発生した確率抽選結果
    private static int lastRandomRate100 = 0;

    //------------------------------------------------------------------------------
    // 現状の割り振り
    // 最小値0　最大値100（最大値は含めない）
    // 確率計算用
    //  0　100
    //------------------------------------------------------------------------------

    // 0-99の確率抽選
    public static int randomRate100() {
        // 0-99の確率計算用として返す
        lastRandomRate100 = (int) (Math.random() * 100);
        return lastRandomRate100;
    }
    public static int getLastRandomRate100() {
        return lastRandomRate100;
    }
    //------------------------------------------------------------------------------
    // 出しすぎ対策
    //------------------------------------------------------------------------------
    private static String getStartCntMediaId(GNSZoneInfo zoneInfo) {
        // RewardVideo zones share the key "video", and every other zone type counts under its enum
        // name.
        return (zoneInfo.zoneType != GNSZoneInfo.ZoneType.RewardVideo) ? zoneInfo.zoneType.toString() : "video";
    }

    /** The zone's reset window in milliseconds. */
    private static long getStartCntReset(GNSZoneInfo zoneInfo) {
        // For example, zoneinfoReset 30 gives 30 * 60 * 1000 = 1,800,000 ms.
        return zoneInfo.zoneinfoReset * 60 * 1000L;
    }

    /**
     * Counts one start of an ad of the zone, under the key and window that checkShowCntOver reads.
     */
    public static void addStartCnt(Context context, GNSZoneInfo zoneInfo) {
        GNSMediationAdStartCnt.addCnt(context, getStartCntMediaId(zoneInfo), getStartCntReset(zoneInfo));
    }

    /**
     * ゾーンの表示回数が上限に達しているか判定する
     */
    public static boolean checkShowCntOver(Context context, GNSZoneInfo zoneInfo) {
        GNAdLogger mLog = GNAdLogger.getInstance();
        String typeText = getStartCntMediaId(zoneInfo);

        // 動画の再生回数を確認
        mLog.debug(TAG,  "View count " + GNSMediationAdStartCnt.getCnt(context, typeText, getStartCntReset(zoneInfo)));
        // 広告の再生回数の上限を確認
        mLog.debug(TAG,  "View limit count " + zoneInfo.zoneinfoLimit);
        // 「再生回数を制限するための時間」を確認
        mLog.debug(TAG,  "Reset interval of playback limit (minutes) " + zoneInfo.zoneinfoReset);
        // A limit of 0 means no cap; otherwise the zone is over when the count is at least the
        // limit, so limit 3 with count 3 returns true.
        if (zoneInfo.zoneinfoLimit == 0) {
            return false;
        } else if(zoneInfo.zoneinfoLimit <= GNSMediationAdStartCnt.getCnt(context, typeText, getStartCntReset(zoneInfo))){
            return true;
        }
        return false;
    }
}

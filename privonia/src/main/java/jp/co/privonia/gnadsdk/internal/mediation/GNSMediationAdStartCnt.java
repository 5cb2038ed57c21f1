/*
 * Keeps a per-media start counter in preferences through GNSPrefUtil, with an optional time window
 * after which counting restarts. addCnt increments the count or restarts it at 1, and getCnt reads
 * it. Both build the same keys and apply the same expiry test, so callers should pass both methods
 * the same mediationCountReset in milliseconds.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.content.Context;

public class GNSMediationAdStartCnt {

    private final static String START_CNT = "start_cnt";
    private final static String START_CNT_FIRST_UNIXTIME = "start_cnt_first_unixtime";

    private GNSMediationAdStartCnt() {
    }

    public static void addCnt(final Context context, final String gnadMediaId, final long mediationCountReset) {
        // Prefixing keys with the media ID gives each media its own counter and window start.
        final String startCntFirstUnixtimeKey = gnadMediaId + "_" + START_CNT_FIRST_UNIXTIME;
        final String startCntKey = gnadMediaId + "_" + START_CNT;
        // リセット処理
        if (mediationCountReset > 0 &&
                (GNSPrefUtil.getPrefLongValue(context, startCntFirstUnixtimeKey, 0L) + mediationCountReset) < System.currentTimeMillis()) {
            // 初期化＆カウント
            GNSPrefUtil.setPrefLongValue(context, startCntFirstUnixtimeKey, System.currentTimeMillis());
            GNSPrefUtil.setPrefIntValue(context, startCntKey, 1);
        } else {
            // カウント
            GNSPrefUtil.setPrefIntValue(context, startCntKey, GNSPrefUtil.getPrefIntValue(context, startCntKey, 0) + 1);
        }
    }

    public static int getCnt(final Context context, final String gnadMediaId, final long mediationCountReset) {
        final String startCntFirstUnixtimeKey = gnadMediaId + "_" + START_CNT_FIRST_UNIXTIME;
        final String startCntKey = gnadMediaId + "_" + START_CNT;
        // リセット処理
        if (mediationCountReset > 0 &&
                (GNSPrefUtil.getPrefLongValue(context, startCntFirstUnixtimeKey, 0L) + mediationCountReset) < System.currentTimeMillis()) {
            // Reports 0 without writing anything, and the next addCnt then restarts the count at
            // 1.
            return 0;
        } else {
            return GNSPrefUtil.getPrefIntValue(context, startCntKey, 0);
        }
    }


}

/*
 * Parses a JSON array of per-network entries into GNSZoneInfoSource objects and appends them to a
 * parent zone info's zoneInfoSourceArray, and later turns an entry's parameter JSON into an
 * Android Bundle. Each entry is built from the keys asid, class, imps and parameter; class also
 * inherits the parent's zone type and derives a network name. The constructors and toCopy keep
 * every string field non-null, and convertParamToBundle reads only the fields that parsing filled
 * in.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* 広告媒体ごとの情報
*/
class GNSZoneInfoSource {

    public static final String TAG = "ZoneInfoSource";
    public static String EXTERNAL_LINK_ID_COLUMN_NAME = "external_link_id";
    public static String EXTERNAL_LINK_MEDIA_ID_COLUMN_NAME = "external_link_media_id";
    public static String ADAPTER_PREFIX = "GNSAdapter";
    public static String ADAPTER_REWARD_SUFFIX = "RewardVideoAd";
    public static String ADAPTER_FULLSCREEN_SUFFIX = "FullscreenInterstitialAd";

    /**
     * Stays RewardVideo unless the entry carries a class key, which replaces it with the parent's
     * zone type.
     */
    public GNSZoneInfo.ZoneType zoneType = GNSZoneInfo.ZoneType.RewardVideo;
    // adnetworkSysId
    public String asid;
    // インプレッション通知URL
    public ArrayList<String> impUrls;
    public String param;
    public String adnetworkName;
    public String adapterClassName;

    /*
    	コンストラクタ
     */
    public GNSZoneInfoSource() {
        // Runs init so that every string field starts empty and impUrls is an empty list rather
        // than null.
        init();
    }

    /*
    	コンストラクタ（コピーコンストラクタ）
     */
    public GNSZoneInfoSource(GNSZoneInfoSource src) {
        // init runs first, so a null src still leaves a fully initialised empty object.
        init();
        if (null != src) {
            this.toCopy(src);
        }
    }

    /*
    	（共通）初期化メソッド
     */
    private void init() {
        asid = "";
        impUrls = new ArrayList<String>();
        param = "";
        adnetworkName = "";
        adapterClassName = "";
    }

    /*
    	設定情報取得をJSONオブジェクトから取得
     */
    public static void getGNSZoneInfoSource(Context context, String zoneId, GNSZoneInfo parentZoneInfo, String jsonStr, GNAdLogger adLogger, boolean anotherOne) {
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                // A malformed string throws JSONException, which is caught below and ends the
                // loop; entries already appended stay in the parent's list.
                JSONArray array = new JSONArray(jsonStr);
                int jsonArrayLen = array.length();

                for (int j = 0; j < jsonArrayLen; j++) {
                    // Each element is read as a string and parsed again as an object; empty
                    // elements are skipped and add nothing.
                    String jsonArrayStr = array.getString(j);
                    if (TextUtils.isEmpty(jsonArrayStr)) {
                        continue;
                    }

                    JSONObject jsonObj = new JSONObject(jsonArrayStr);
                    Iterator<?> keys = jsonObj.keys();
                    GNSZoneInfoSource zoneInfoSource = new GNSZoneInfoSource();

                    while (keys.hasNext()) {
                        String key = (String) keys.next();

                        if ("asid".equals(key)) {
                            zoneInfoSource.asid = jsonObj.getString(key);
                        } else if ("class".equals(key)) {
                            // The zone type is only inherited when a class key is present.
                            zoneInfoSource.zoneType = parentZoneInfo.zoneType;
                            zoneInfoSource.adapterClassName = jsonObj.getString(key);
                            // The prefix and suffixes are removed as regex patterns, so a class
                            // name such as GNSAdapterFooRewardVideoAd yields the network name Foo.
                            zoneInfoSource.adnetworkName = zoneInfoSource.adapterClassName
                                    .replaceAll(ADAPTER_PREFIX, "")
                                    .replaceAll(ADAPTER_REWARD_SUFFIX, "")
                                    .replaceAll(ADAPTER_FULLSCREEN_SUFFIX, "");
                        } else if ("imps".equals(key)) {
                            // The imps value is read as a string and parsed as an array; each URL
                            // is logged and then added in order.
                            JSONArray impArray = new JSONArray(jsonObj.getString(key));
                            int impArrayLen = impArray.length();
                            for (int k = 0; k < impArrayLen; k++) {
                                adLogger.debug(TAG, "imps[" + k + "]=" + impArray.getString(k));
                                zoneInfoSource.impUrls.add(impArray.getString(k));
                            }
                        } else if ("parameter".equals(key)) {
                            String tmpParam = jsonObj.getString(key);
                            if (null == tmpParam) {
                                tmpParam = "";
                            }
                            zoneInfoSource.param = tmpParam;
                        }
                    }

                    // An entry is appended even when none of its keys are recognised, carrying the
                    // default values.
                    parentZoneInfo.zoneInfoSourceArray.add(zoneInfoSource);
                }

                // 後続がない場合は区切り線を出力
                if (!anotherOne) {
                    // The separator is written only when the caller passes anotherOne as false.
                    adLogger.debug(TAG, "----------------------------------------------------");
                }
            }
        } catch (JSONException je) {
            adLogger.debug_e(TAG, "getGNSZoneInfoSource>JSONException");
            adLogger.debug_e(TAG, je);
        }
    }

    /**
     * Null string fields in src become empty strings. impUrls is assigned by reference, so both
     * objects share one list.
     */
    public void toCopy(GNSZoneInfoSource src) {
        this.zoneType = src.zoneType;
        this.asid = src.asid == null ? "" : src.asid;
        this.adnetworkName = src.adnetworkName == null ? "" : src.adnetworkName;
        this.param = src.param == null ? "" : src.param;
        this.impUrls = src.impUrls == null ? new ArrayList<String>() : src.impUrls;
        this.adapterClassName = src.adapterClassName == null ? "" : src.adapterClassName;
    }

    public Bundle convertParamToBundle() {
        Bundle extras = new Bundle();
        // An empty param yields an empty Bundle, without even the asid.
        if (!TextUtils.isEmpty(this.param)) {
            extras.putString("asid", this.asid);
            try {
                JSONObject jsonObj = new JSONObject(this.param);
                Iterator<?> keys = jsonObj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // Every value is stored through getString, so numbers and nested objects
                    // arrive as strings.
                    extras.putString(key, jsonObj.getString(key));
                }
                // If either key is absent, getString throws, and the bundle is returned holding
                // the entries already put.
                extras.putString(EXTERNAL_LINK_ID_COLUMN_NAME, jsonObj.getString(EXTERNAL_LINK_ID_COLUMN_NAME));
                extras.putString(EXTERNAL_LINK_MEDIA_ID_COLUMN_NAME, jsonObj.getString(EXTERNAL_LINK_MEDIA_ID_COLUMN_NAME));
            } catch (Exception e) {
            }
        }
        return extras;
    }
}

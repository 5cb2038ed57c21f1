/*
 * Holds one banner's settings and HTML tag, and parses banner JSON from the ad server into lists
 * of these objects. setGNBanner is the common path: it clamps the rotation interval and converts
 * it to milliseconds, picks the browser type, and scans the tag for markers that set the tag type
 * and, for mediation, read class, parameter and label from an embedded JSON. fromJson reconciles a
 * caller-owned list in place against a fresh ads array. extractMediationBanner builds
 * mediation-only entries from a zones array. requestImp sends a fire-and-forget GET to the
 * impression URL.
 */
package jp.co.privonia.gnadsdk.banner;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import jp.co.privonia.gnadsdk.common.GNAdConstants;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAladdinApiUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * バナー情報
 */
class GNBanner {
    private static final String TAG = "GNBanner";

    /**
     * Keys of each ads entry, read by fromJson.
     */
    private static final String KEY_ADS = "ads";
    private static final String KEY_CYCLE = "cycle";
    private static final String KEY_BROWSER_TYPE = "browser_type";
    private static final String KEY_JS_TAG = "js_tag";
    private static final String KEY_DETECTABLE = "detectblank";
    /**
     * Under String.format, %% becomes a literal percent sign and %s takes the decoded tag, so the
     * tag fills the body of a page with no margins and full-width images.
     */
    protected static final  String HTML_FORMAT = "<html><head><style type=\"text/css\">html, body{height: 100%%;} body{padding: 0px; margin: 0px;}img{width:100%%; height: auto;} </style></head><body>%s</body></html>";

    String zoneid, tag; // ゾーンID, HTMLタグ
    /**
     * Set only by setGNBanner from a server value in seconds; 0 means no rotation.
     */
    int cycle; // ローテーション間隔 ミリ秒単位
    GNBrowserType browserType; // 遷移先の表示画面
    boolean isDetectable; // WebViewディテクト動作
    private String mediationClassName = ""; // メディエーション対象のクラス名がる場合に設定される
    private String mediationParameter = ""; // メディエーション関連パラメータ
    private String mediationLabel = ""; // メディエーション関連のlabel

    public String externalLinkId = ""; //抽選するために必要な外部 linkId
    public String externalLinkMediaId = ""; //抽選するために必要なmediaId
    public String impURL = ""; //IMP を取得対象

    //バナータイプは下記
    //0 : js
    //1 : ydn
    //2 : mediation
    private int tag_type = 0;

    //バナーサブタイプは下記
    //0 : general
    //3 : admob
    private int tag_subtype = 0;
    // 閉じるボタンの大きさと色
    public Boolean showCloseButton = false;
    public int closeButtonWidth = 0;
    public int closeButtonHeight = 0;
    public String closeButtonColor = "";

    /**
     * Used by fromJson, whose entries carry no zone ID, so zoneid stays null.
     */
    protected GNBanner(int cycle, int brw_type, String js_data, boolean detectable) {
        // 設定データを保存します。
        this.setGNBanner(cycle, brw_type, js_data, detectable);
    }

    protected GNBanner(String zoneid, int cycle, int brw_type, String js_data, boolean detectable) {
        this.zoneid = zoneid;
        // 設定データを保存します。
        this.setGNBanner(cycle, brw_type, js_data, detectable);
    }

    //コンストラクタ
    //  Mediation用
    public GNBanner(String zoneid, String className, String linkId, String mediaId, String imp) {
        // Mediation entries skip setGNBanner, so cycle is 0 and tag and browserType stay null;
        // extractMediationBanner sets the tag type afterwards.
        this.zoneid = zoneid;
        this.mediationClassName = className;
        this.externalLinkId = linkId;
        this.externalLinkMediaId = mediaId;
        this.impURL = imp;
    }

    /**
     * Returns at once when there is no impression URL; otherwise it fires a GET on a new thread
     * and does not wait for it. The outcome is only logged and never returned to the caller.
     */
    protected void requestImp() {
        if (this.impURL == null || "".equals(this.impURL)) {
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                GNSAladdinApiUtil.WebAPIResult apiResult = new GNSAladdinApiUtil.WebAPIResult();

                try {
                    GNSHttpConnection http = new GNSHttpConnection();
                    http.setUrl(impURL);
                    http.setConnectTimeout(5000)
                            .setReadTimeout(5000);
                    http.execGet();

                    apiResult.returnCode = http.getStatusCode();
                    // The body is read only for an HTTP OK status; any other status just logs the
                    // code.
                    if (apiResult.returnCode == GNSHttpConnection.HTTP_OK) {
                        apiResult.response = http.getBody();
                        Log.d(TAG, "requestImp apiResult.response = " + apiResult.response);
                    } else {
                            Log.e(TAG, "requestImp STATUS_CODE=" + apiResult.returnCode);
                    }
                } catch (GNSException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }).start();

    }

    /**
     * Shared by the constructors and by fromJson's in-place updates, so every field it sets is
     * fully rewritten on each call.
     */
    private void setGNBanner(int cycle, int brw_type, String js_data, boolean detectable) {
        // ローテーション間隔
        if (cycle < 0) {
            cycle = 0; // 0 でローテーションしない
        } else if (cycle > 0 && cycle < 15) {
            // 15s未満の場合は15sにする
            cycle = 15;
        } else if (cycle > 120) {
            // 120sを上限とする
            cycle = 120;
        }
        // Examples: -5 gives 0, 0 stays 0, 10 is raised to 15 and stored as 15000, 60 becomes
        // 60000, 200 is capped at 120 and stored as 120000.
        this.cycle = (cycle > 0 ? cycle * 1000 : 0);

        // バナーを開くブラウザの種類
        this.browserType = GNBrowserType.fromId(brw_type);

        // バナーのタグ(html)
        this.tag = js_data;
        // バナーのディテクト設定
        this.isDetectable = detectable;

        // Reset so that a banner reused by fromJson keeps no mediation data from an earlier tag.
        this.mediationClassName = "";
        this.mediationParameter = "";
        this.mediationLabel = "";

        this.tag_type = GNAdConstants.GN_TAG_TYPE_ID_NONE;
        this.tag_subtype = GNAdConstants.GN_TAG_TYPE_ID_NONE;

        // Type texts are searched only from the common marker onward; with no marker the type
        // stays NONE.
        int _idx = js_data.indexOf("privonia_sdk_tagtype_");
        if (_idx != -1) {
            // YDN ads
            int _idx2 = js_data.indexOf(GNAdConstants.GN_TAG_TYPE_TEXT_YDN, _idx);
            // The YDN check runs first and returns, so a tag that has both type texts is treated
            // as YDN.
            if (_idx2 != -1) {
                this.setTagType(GNAdConstants.GN_TAG_TYPE_ID_YDN);
                this.setTagSubtype(GNAdConstants.GN_TAG_TYPE_ID_NONE);
                return;
            }

            // Mediation ads
            _idx2 = js_data.indexOf(GNAdConstants.GN_TAG_TYPE_TEXT_MEDIATION, _idx);
            if (_idx2 != -1) {
                getMediationInfo(js_data);
            }
        }
    }

    private void getMediationInfo(String js_data) {
        // The constant is used as a regular expression here. The JSON is taken from the segment
        // between its first two matches, and a third segment must exist for it to be read.
        String[] contents = js_data.split(GNAdConstants.GN_TAG_TYPE_TEXT_MEDIATION);

        // The HTML template appends text after the tag, so a tag with two markers yields at least
        // three parts.
        if (contents.length > 2) {
            String encoded = contents[1];
            String json = null;
            try {
                json = URLDecoder.decode(encoded, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, "error: urldecode mediation json!");
            }
            JSONObject jobj = null;
            try {
                jobj = new JSONObject(json);
            } catch (JSONException e) {
                Log.w(TAG, "error: new mediation json object!");
            }

            // Each of the keys class, parameter and label is optional. A missing one is skipped
            // and keeps the empty value set by setGNBanner, yet the type still becomes mediation.
            if (jobj != null) {
                try {
                    this.mediationClassName = jobj.getString("class");
                } catch (JSONException e) { }

                // meidation parameter
                try {
                    this.setMediationParameter(jobj.getString("parameter"));
                } catch (JSONException e) { }

                // meidation label
                try {
                    this.setMediationLabel(jobj.getString("label"));
                } catch (JSONException e) { }

                // tag type(mediation) と admob の定数を設定
                this.setTagType(GNAdConstants.GN_TAG_TYPE_ID_MEDIATION);
                // Only this exact class name gets the dedicated subtype; every other class gets
                // NONE.
                if (this.mediationClassName.equals("jp.co.privonia.gnadsdk.mediation.GNAdMediationAdmobAdapter")) {
                    //サブタイプは admob
                    this.setTagSubtype(GNAdConstants.GN_TAG_TYPE_ID_MEDIATION_ADMOB);
                } else {
                    //サブタイプは汎用
                    this.setTagSubtype(GNAdConstants.GN_TAG_TYPE_ID_NONE);
                }
            }
        }
    }

    // ネットワーク or データベースから読み込み JSON to GNBanner
    static ArrayList<GNBanner> fromJson(String json, ArrayList<GNBanner> bannerList) throws GNSException {
        JSONObject jobj = null;
        JSONArray jads = null;
        try {
            jobj = new JSONObject(json);

            // ads が list
            jads = jobj.getJSONArray(KEY_ADS);
        } catch (JSONException e) {
            throw new GNSException(GNSException.ERR_BANNER_INVALID_BANNER_DATA, e.getMessage());
        }

        int count = jads.length();
        // An empty ads array throws before the list is touched, so the caller's banners stay as
        // they were.
        if (count < 1) {
            throw new GNSException(GNSException.ERR_BANNER_EMPTY);
        }
        try {
            // Positions below this count reuse the existing objects, which keeps their identity
            // and zoneid; higher positions append new banners without a zone ID.
            int nowCount = bannerList.size();
            for (int i=0; i<count; i++) {
                JSONObject jobj2 = jads.getJSONObject(i);
                String js = jobj2.getString(KEY_JS_TAG);
                js = String.format(GNBanner.HTML_FORMAT, URLDecoder.decode(js, "UTF-8"));
                int cycle = jobj2.getInt(KEY_CYCLE);
                int brw_type = jobj2.getInt(KEY_BROWSER_TYPE);
                boolean detectable = jobj2.getBoolean(KEY_DETECTABLE);
                // close_button を取得します。
                JSONObject closeButtonJSON = jobj2.optJSONObject("close_button");
                if (closeButtonJSON != null) {

                    String color = closeButtonJSON.optString("color", "");
                    int width = closeButtonJSON.optInt("width", 0);
                    int height = closeButtonJSON.optInt("height", 0);

                    Boolean showCloseButton = (!color.isEmpty() && height > 0 && width > 0);

                    // Existing entries at the same position are updated in place with the new
                    // answer.
                    if (i<nowCount) {
                        GNBanner banner = bannerList.get(i);
                        banner.setGNBanner(cycle, brw_type, js, detectable);
                        banner.closeButtonColor = color;
                        banner.closeButtonWidth = width;
                        banner.closeButtonHeight = height;
                        banner.showCloseButton = showCloseButton;
                    } else {
                        GNBanner banner = new GNBanner(cycle, brw_type, js, detectable);
                        banner.closeButtonColor = color;
                        banner.closeButtonWidth = width;
                        banner.closeButtonHeight = height;
                        banner.showCloseButton = showCloseButton;
                        bannerList.add(banner);
                    }
                } else {
                    // close_button なし
                    if (i<nowCount) {
                        bannerList.get(i).setGNBanner(cycle, brw_type, js, detectable);
                        bannerList.get(i).showCloseButton = false;
                    } else {
                        GNBanner banner = new GNBanner(cycle, brw_type, js, detectable);
                        banner.showCloseButton = false;
                        bannerList.add(banner);
                    }
                }

            }
            // Removes the surplus from the end; for example, with 5 old entries and 2 new ones,
            // indices 4, 3 and 2 are removed in that order.
            if (nowCount > count) {
                // まだバナーがあるばあい削除
                for (int i=nowCount; i>count; i--) {
                    bannerList.remove(i-1);
                }
            }
        } catch (JSONException e) {
            // The list may already be partly updated here, since entries before the failing one
            // were changed in place.
            throw new GNSException(GNSException.ERR_BANNER_INVALID_BANNER_DATA, e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new GNSException(GNSException.ERR_BANNER_INVALID_BANNER_DATA, e.getMessage());
        }
        return bannerList;
    }

    /**
     * Makes one banner per mediation network of each zone, in zone order and then network order.
     * The class name gets a package prefix, and only the first impression URL is kept. Any missing
     * key fails the whole parse.
     */
    static ArrayList<GNBanner> extractMediationBanner(String json) throws GNSException {
        ArrayList<GNBanner> bannerList = new ArrayList<GNBanner>();

        JSONObject jobj = null;
        JSONArray jzones = null;

        try {
            jobj = new JSONObject(json);
            jzones = jobj.getJSONArray("zones");

            for (int i = 0; i < jzones.length(); i++) {
                String zoneid = jzones.getJSONObject(i).getString("zoneid");

                JSONArray adnws = jzones.getJSONObject(i).getJSONArray("mediation_adnws");

                for (int j = 0; j < adnws.length(); j++) {
                    String clazz = adnws.getJSONObject(j).getString("class");

                    JSONObject pobj = adnws.getJSONObject(j).getJSONObject("parameter");

                    String extLinkId = pobj.getString("external_link_id");
                    String extMediaId = pobj.getString("external_link_media_id");

                    JSONArray jimps = adnws.getJSONObject(j).getJSONArray("imps");
                    String imp = "";
                    // An empty imps array leaves an empty impression URL, so requestImp does
                    // nothing for that banner.
                    if (jimps.length() > 0) {
                        imp = jimps.getString(0);
                    }

                    GNBanner adbn = new GNBanner(zoneid, "jp.co.privonia.gnsbanneradapter." + clazz, extLinkId, extMediaId, imp);
                    adbn.setTagType(GNAdConstants.GN_TAG_TYPE_ID_MEDIATION);

                    bannerList.add(adbn);
                }
            }
        } catch (JSONException e) {
            // Nothing is returned on error, even for zones that parsed before the failure.
            throw new GNSException(GNSException.ERR_BANNER_INVALID_BANNER_DATA, e.getMessage());
        }
        return bannerList;
    }

    // 型と内容
    public int getTagType() {
        return this.tag_type;
    }
    public void setTagType(int tag_type) {
        this.tag_type = tag_type;
    }
    public int getTagSubtype() {
        return this.tag_subtype;
    }
    public void setTagSubtype(int tag_subtype) {
        this.tag_subtype = tag_subtype;
    }
    public String getMediationLabel() {
        return mediationLabel;
    }
    public void setMediationLabel(String mediationLabel) {
        this.mediationLabel = mediationLabel;
    }
    public String getMediationParameter() {
        return mediationParameter;
    }
    public void setMediationParameter(String mediationParameter) {
        this.mediationParameter = mediationParameter;
    }
    public String getMediationClassName() {
        return mediationClassName;
    }
    public void setMediationClassName(String mediationClassName) {
        this.mediationClassName = mediationClassName;
    }
}

/*
 * Checks the comma-separated zone IDs, fetches a JSON list of banner ads on a worker thread, and
 * gives the caller one GNAdView per banner. loadAds sets a busy flag and checks connectivity. It
 * then starts a background thread that requests the URL built by the GNRequest, parses each entry
 * of the ads array into a GNBanner, and posts the result back to the main looper. There
 * createAdviews turns the banners into views, and the listener gets either onGNAdViewsLoaded or
 * onGNAdViewsFailedToLoad; both paths clear the busy flag first. The listener is read only when
 * the result is delivered, so one set after loadAds but before delivery still gets the callback.
 */
package jp.co.privonia.gnadsdk.banner;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URLDecoder;
import java.util.ArrayList;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNRequest;
import jp.co.privonia.gnadsdk.common.GNUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * バナーを読み出す
 */
public class GNAdViewRequest {
    private static final String TAG = "GNAdViewRequest";

    //ログ用定数
    private static final String LOG_TAG = "GNAdSDK";

    // フィールド
    private Context mContext;
    /**
     * Holds the zone IDs and the request settings (test mode, geolocation, base URLs) used to
     * build the ad request URL; the setters below forward here.
     */
    private GNRequest req;
    /**
     * True from the start of loadAds until a success or failure callback; it makes a second call
     * during a load return at once.
     */
    private boolean ad_loading;
    private final GNAdLogger log;
    //リスナ
    private GNAdViewRequestListener adListener = null;

    /**
     * コンストラクタ
     *
     * @param context : コンテキスト
     * @param appIds : ゾーンID
     */
    public GNAdViewRequest(Context context, String appIds) {
        ad_loading = false;
        log = GNAdLogger.getInstance();
        // Logger settings are read from the app manifest before the checks below, so this runs
        // even when the constructor then throws.
        log.setManifestMetaData(context);
        // 各種チェック
        if (appIds == null || appIds.length() < 1) {
            throw new IllegalArgumentException("GNAdViewRequest: zoneids argument is empty.[E003]");
        } else {
            // ゾーンIDのカンマ区切りがあるかもしれないので個別にチェック
            String[] ids = appIds.split(",");
            // Each part must parse as an int: "12,34" passes, while "12,ab" and "12,,34" throw
            // E004; "12," passes because split drops trailing empty parts.
            try {
                for (int i=0; i<ids.length; i++) {
                    Integer.parseInt(ids[i]);
                }
            } catch (NumberFormatException ne) {
                throw new IllegalArgumentException("GNAdViewRequest: zoneid argument is not number.[E004]");
            }
        }

        mContext = context;
        // The full comma-separated string is passed on as given; the checks above only validate
        // it.
        req = new GNRequest(log, context, appIds);

        req.setSdkBaseUrl("https://ads.example/yie/ld/ms");
        req.setSdkBaseUrlTest("");
    }

    /**
     * Builds one fixed-size W320H50 view with tap-and-flick touch per banner, in list order, and
     * gives each view a back-reference to this request.
     */
    private GNAdView[] createAdviews(final ArrayList<GNBanner> adList) {
        ArrayList<GNAdView> ads = new ArrayList<GNAdView>();
        for(GNBanner banner: adList) {
            GNAdView adView = new GNAdView(mContext, GNAdSize.W320H50, GNTouchType.TAP_AND_FLICK);
            // Overwrites the interval that GNBanner derived from the server's cycle value.
            banner.cycle = 0; // ローテ無し
            adView.setAppId(banner.zoneid);
            // The priority is copied at creation, so later calls to setLogPriority do not reach
            // views that already exist through this path.
            adView.setLogPriority(this.log.getPriority());
            adView.pager.addBanner(banner);
            adView.adRequest = this;
            ads.add(adView);
        }
        return ads.toArray(new GNAdView[ads.size()]);
    }

    /**
     * 広告のロード失敗
     */
    private void load_failed() {
        // Cleared before the listener runs, so the listener may start another loadAds from inside
        // the callback.
        ad_loading = false;
        log.w(TAG, "load Failed!");
        if (adListener != null) {
            adListener.onGNAdViewsFailedToLoad();
        }
    }

    /**
     * 広告のロード成功
     */
    private void load_sucess(final GNAdView[] adList) {
        // Cleared before notifying, for the same reason as in load_failed.
        ad_loading = false;
        log.i(TAG, "load Success");
        if (adListener != null) {
            adListener.onGNAdViewsLoaded(adList);
        }
    }

    /**
     * 広告の読み出し開始
     */
    public void loadAds(Activity context) {
        // ２重起動無視
        if (ad_loading) {
            log.w(TAG, "ignore double launch!");
            return;
        }
        // Set before the connectivity check; on that path load_failed clears it again, and the
        // failure callback runs synchronously on the caller's thread.
        ad_loading = true;
        // ネットワークに接続していなければ失敗
        if (!GNUtil.isConnected(context)) {
            // エラー通知
            load_failed();
            return;
        }

        // Bound to the main looper, so the listener is called on the UI thread whichever thread
        // called loadAds.
        final Handler _handler = new Handler(Looper.getMainLooper());

        Thread th = new Thread(new Runnable() {
            public void run() {
                // Only the worker thread fills this list, and only before the post below; the
                // posted runnable reads it afterwards.
                final ArrayList<GNBanner> adList = new ArrayList<GNBanner>();
                try {
                    String urlString = req.getBannerAdTagRequestURL();
                    log.i(TAG, "willStartLoadURL : " + urlString);
                    // 広告データ取得
                    String ret = GNUtil.getHttp(urlString, 10, GNUtil.getUA(null));
                    log.i(TAG, "didReceiveResponse : " + ret);
                    // A null response skips parsing; adList stays empty and the failure callback
                    // follows.
                    if (ret != null) {
                        try {
                            // JSONパース JSONObject を作成
                            JSONObject json = new JSONObject(ret);

                            // ads が list
                            JSONArray jads = json.getJSONArray("ads");

                            int count = jads.length();
                            // A missing or mistyped key in any entry throws JSONException out of
                            // this loop. Later entries are dropped, but banners already added from
                            // earlier entries are still delivered.
                            for (int i=0; i<count; i++) {
                                JSONObject jobj = jads.getJSONObject(i);
                                String zoneid = jobj.getString("zoneid");
                                int cycle = jobj.getInt("cycle");
                                int brw_type = jobj.getInt("browser_type");
                                boolean isDetectBlank = jobj.getBoolean("detectblank");
                                String js = jobj.getString("js_tag");
                                // The tag arrives URL-encoded as UTF-8; it is decoded, then
                                // wrapped in the full-page HTML template.
                                js = String.format(GNBanner.HTML_FORMAT, URLDecoder.decode(js, "UTF-8"));
                                if (js.length() >= 1) {
                                    GNBanner banner = new GNBanner(zoneid, cycle, brw_type, js, isDetectBlank);
                                    // close_button を取得します。
                                    JSONObject closeButtonJSON = jobj.optJSONObject("close_button");
                                    if (closeButtonJSON != null) {

                                        String color = closeButtonJSON.optString("color", "");
                                        int width = closeButtonJSON.optInt("width", 0);
                                        int height = closeButtonJSON.optInt("height", 0);

                                        // True only with a non-empty color and both sizes above
                                        // zero; for example, a color with width 20 and height 0
                                        // gives false. The raw values are stored either way.
                                        Boolean showCloseButton = (!color.isEmpty() && height > 0 && width > 0);

                                        banner.showCloseButton = showCloseButton;
                                        banner.closeButtonColor = color;
                                        banner.closeButtonWidth = width;
                                        banner.closeButtonHeight = height;

                                    } else {
                                        banner.showCloseButton = false;
                                    }

                                    adList.add(banner);
                                    log.i(TAG, "zoneid=" + zoneid);
                                    log.i(TAG, "Ad content is: " + jobj);
                                }
                            }
                        } catch (JSONException e) {
                            log.w(TAG, "json parse error : " + e.toString());
                        }
                    }
                } catch (Exception e) {
                    // Network and other failures are logged and fall through to the post, which
                    // reports failure if nothing was parsed.
                    log.w(TAG, "load error:", e);
                }

                // メインスレッドに戻す
                _handler.post(new Runnable() {
                    public void run() {
                        if (adList.size() > 0) {
                            GNAdView[] adArray = createAdviews(adList);
                            load_sucess(adArray);
                        } else {
                            log.w(TAG, "GNAdViewRequest: There is no valid banner ad.");
                            load_failed();
                        }
                    }
                });
            }
        });
        th.start();
    }

    /**
     * リスナの取得
     */
    public GNAdViewRequestListener getAdListener() {
        return adListener;
    }

    /**
     * リスナの設定
     */
    public void setAdListener(GNAdViewRequestListener adListener) {
        this.adListener = adListener;
    }

    /**
     * ログレベルを変更します。SDKの導入・動作のデバック用です。
     * @param priority : [Log.VERBOSE Log.DEBUG Log.INFO Log.WARN Log.ERROR Log.ASSERT]
     */
    public void setLogPriority(int priority) {
        // Also the starting priority for views made later by createAdviews.
        this.log.setPriority(priority);
    }

    /**
     * テストモード指定
     */
    public void setTestMode(boolean enable) {this.req.setTestMode(enable);}

    /**
     * テストURLの指定（結合試験用です）
     */
    public void setTestSdkBaseUrl(String baseUrl) {this.req.setTestSdkBaseUrl(baseUrl);}

    /**
     * 位置情報取得のopt-inの設定
     */
    public void setGeoLocationEnable(boolean flag) {this.req.setGeoLocationEnable(flag);}
    // protected 関数
    protected Context getmContext() {
        return mContext;
    }
}

/*
 * Builds a banner ad request and fetches its data off the main thread. Setters put request
 * parameters into the shared params map, and setAdTagRequestURL turns that map into adTagURL. The
 * base of that URL depends on the test and mediation flags, so those flags must be set before the
 * URL is built. loadAd starts a worker that runs on a new HandlerThread. That worker looks up the
 * advertising ID once, does an HTTP GET on the stored URL, parses the body into GNBanner objects
 * and posts the result to the listener on the main thread. params, adTagURL, bAdLoading and
 * adIDUpdated are shared between these threads.
 */
package jp.co.privonia.gnadsdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.privonia.gnadsdk.BuildConfig;
import jp.co.privonia.gnadsdk.common.GNAdConstants;
import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;

class GNAdLoader {
    private static final String TAG = "GNAdLoader";

    private static final int TIMEOUT_CONNECTION    = 1000;     // 通信接続のタイムアウト
    private static final int TIMEOUT_SO            = 10000;     // 通信応答のタイムアウト

    private boolean           testMode;      // テストモード
    private String            sdk_base_url_test; // リクエスト用URL
    private String            appId;    // アプリID
    /**
     * Keys are query parameter names, and every entry is appended to the request URL as key=value
     * with the value as stored.
     */
    private final HashMap<String,String> params;      // アドリクエストパラメータ
    /**
     * Set to an empty list in the constructor and never reassigned afterwards. It is handed to
     * GNBanner.fromJson on each non-mediation response.
     */
    private ArrayList<GNBanner> tags;         // 広告データ
    private final GNAdLogger  log;          // ログ出力
    /**
     * Empty until setAdTagRequestURL runs. callAPI requests whatever value this holds at that
     * moment.
     */
    private String    adTagURL;
    private boolean bAdLoading;
    private String            strLatitude;
    private String            strLongitude;
    /**
     * Set at the end of getIdThread whether or not the lookup worked. callAPI calls getIdThread
     * only while this is false.
     */
    private boolean adIDUpdated;
    private Context           context;
    private String            strUa;
    /**
     * Kept so that the no-argument setAdTagRequestURL, including the rebuild after the advertising
     * ID arrives, reuses the last ad_blank choice.
     */
    private boolean           _ad_blank;
    /**
     * Bound to the looper of the HandlerThread created by the latest loadAd. APITask.run posts
     * work only while this is non-null.
     */
    private Handler           handler;
    private Handler uiHandler;
    private boolean isUsingMediation;

    /**
     * BASEURL取得
     *
     * @return Base URL
     */
    private final String BASE_URL() {
        // In test mode the URL set by setTestSdkBaseUrl is used, or an empty string, in which case
        // the URL begins with the query string. Otherwise the mediation flag picks one of two
        // fixed endpoints.
        if (this.testMode) {
            return sdk_base_url_test != null ? sdk_base_url_test : "";
        }else{
            if(!isUsingMediation) {
                return "https://a-mobile.genieesspv.jp/yie/ld/ms";
            }else {
                return "https://a-mobile.genieesspv.jp/yie/ld/sm";
            }
        }
    }

    /**
     * アドローダー生成
     */
    protected GNAdLoader(GNAdLogger log, Context context) {
        this.log = log;
        this.testMode = false;
        this.sdk_base_url_test = null;
        this.tags = null;
        this.params = new HashMap<>();
        this.adTagURL = "";
        this.bAdLoading = false;
        this.strLatitude = "";
        this.strLongitude = "";
        this.adIDUpdated = false;
        this.strUa = null;
        this._ad_blank = false;
        this.handler = null;
        this.isUsingMediation = false;
        // Replaces the null assigned above with an empty list, so getTags never returns null.
        tags = new ArrayList<GNBanner>();
        this.context = context;
    }

  /**
   * Set sdk-test-cgi mode
   *
   * @param test test mode
   */
  public final void setTestMode(boolean test) {
    this.testMode = test;
  }

  /**
   * App IDを設定する
   *
   * @param appId appId
   */
  protected void setAppId(String appId) {
    // Null or empty IDs are rejected with an exception, and the previous appId is kept.
    if (appId != null && !appId.isEmpty()) {
      this.appId = appId;
    } else {
      throw new IllegalArgumentException("Invalid App ID: " + appId + " [E002]");
    }
  }

  /**
   * App IDを取得する
   *
   * @return appID
   */
  protected String getAppId() {
    return appId;
  }

  /**
   * 端末キーを設定する
   *
   * @param terminalKey 端末キー
   */
  protected void setTerminalKey(String terminalKey) {
    // A null or empty key is ignored, so an earlier value stays in the request.
    if (terminalKey != null && terminalKey.length() > 0) {
      params.put("a_adid", terminalKey);
    }
  }

  /**
   * 端末キーを取得する
   */
  protected String getTerminalKey() {
    return params.get("a_adid");
  }

  /**
   * 年代を設定する
   *
   * @param generation 年代 0=未設定・1～4=10代・20代・30代・40代・5=50代以上
   */
  protected void setGeneration(int generation) {
    params.put("GenerationID", String.valueOf(generation));
  }

  /**
   * 年代を取得する
   */
  protected int getGeneration() {
    String value = params.get("GenerationID");
    // Returns 0, meaning not set, when no generation was stored.
    return value != null ? Integer.valueOf(value) : 0;
  }

  /**
   * 性別を設定する
   *
   * @param gender 性別 0=未設定・1=男性・2=女性
   */
  protected void setGender(int gender) {
    params.put("GenderID", String.valueOf(gender));
  }

  /**
   * 性別を取得する
   *
   * @return ユーザの性別
   */
  protected int getGender() {
    String value = params.get("GenderID");
    return value != null ? Integer.valueOf(value) : 0;
  }

  /**
   * ロケールを設定する
   *
   * @param locale ロケール
   */
  protected void setLocale(String locale) {
    // Only two-character locale codes are stored. Any other value is ignored and the previous one
    // stays.
    if (locale != null && locale.length() == 2) {
      params.put("LocaleID", locale);
    }
  }

  /**
   * ロケールを取得する
   *
   * @return ロケール
   */
  protected String getLocale() {
    return params.get("LocaleID");
  }

  /**
   * 位置情報を設定する
   *
   * @param location 位置情報
   */
  protected void setLocation(String location) {
    if (location != null && location.length() > 0) {
      params.put("Location", location);
    }
  }

  /**
   * 位置情報を取得する
   *
   * @return ユーザの位置情報
   */
  protected String getLocation() {
    return params.get("Location");
  }

  /**
   * 広告情報を取得する
   *
   * @return 広告情報
   */
  protected ArrayList<GNBanner> getTags() {
    return tags;
  }

  /**
   * 広告情報を取得し、ロード状態にする
   *
   * @param listener 処理終了のリスナー
   */
  protected void loadAd(GNAdLoadEventListener listener) {
    // bAdLoading stops overlapping loads; it is cleared in the main-thread callback.
    if (!bAdLoading) {
      bAdLoading = true;
      // The main-thread handler is made anew for each load. The listener callback and the reset of
      // bAdLoading go through it.
      uiHandler = new Handler(Looper.getMainLooper());
      // Each load starts a new HandlerThread, which quits once its request has run.
      HandlerThread thread = new HandlerThread(GNAdLoader.TAG);
      thread.start();
      handler = new Handler(thread.getLooper());
      Runnable callAPI = new APITask(listener, appId);
      // This plain thread only runs APITask.run, which posts the request onto the HandlerThread.
      // The network call itself runs on that HandlerThread.
      new Thread(callAPI).start();
    }
  }

    protected String getApId() {
        return params.get("ap_id");
    }

    protected void setApId(String apId) {
        if (apId != null && apId.length() > 0) {
            params.put("ap_id", apId);
        }
    }

    protected String getApName() {
        return params.get("ap_name");
    }

    protected void setApName(String apName) {
        if ( apName != null && apName.length() > 0 ) {
            params.put("ap_name", apName);
        }
    }

    protected void setUa(String ua) {
        if ( ua != null && ua.length() > 0 ) {
            params.put("ua", ua);
        }
    }

    protected void setUaStr(String ua) {
        if ( ua != null && ua.length() > 0 ) {
            strUa = ua;
        }
    }

    protected void setLan(String lan) {
        if ( lan != null && lan.length() > 0 ) {
            params.put("lan", lan);
        }
    }

    protected void setCarrier(String carrier) {
        if ( carrier != null && carrier.length() > 0 ) {
            params.put("carrie", carrier);
        }
    }

    protected void setModelName(String modelName) {
        if ( modelName != null && modelName.length() > 0 ) {
            params.put("dv_model", modelName);
        }
    }

    protected void setAdId(String adId) {
        if ( adId != null && adId.length() > 0 ) {
            params.put("i_adid", adId);
        }
    }

    /**
     * Limited tracking sends ad_track=0, and otherwise ad_track=1.
     */
    protected void setAdLimitTrack(boolean enabled) {
        if ( enabled ) {
            params.put("ad_track", "0");
        } else {
            params.put("ad_track", "1");
        }
    }

    protected void setAdTagRequestURL() {
        setAdTagRequestURL( this._ad_blank );
    }

    /**
     * Example: with appId A, ad_blank false, mediation off and params {GenderID=1}, the URL is the
     * base URL followed by ?ver=8.7.3&zoneid=A&app_id=A&yield=, then GN_CONST_YIELD, then
     * &GenderID=1.
     */
    protected void setAdTagRequestURL( boolean ad_blank ) {
        this._ad_blank = ad_blank;
        adTagURL = BASE_URL() + "?ver=" + BuildConfig.VERSION_NAME + "&zoneid=" + appId +"&app_id=" + appId+ "&yield=" + GNAdConstants.GN_CONST_YIELD + (ad_blank ? "&ad_blank=1" :"") + (isUsingMediation ? "&tkf=1" : "");
        if ( this.params == null ) {
            return;
        }
        // HashMap iteration decides the order of the appended parameters.
        for (Map.Entry<String,String> entry : this.params.entrySet() ) {
            adTagURL += "&"+entry.getKey()+"="+entry.getValue();
        }
    }

    /**
     * Returns true only when both values are non-empty and at least one differs from the last
     * stored pair. For example, storing the same pair twice returns true, then false. This does
     * not rebuild adTagURL.
     */
    protected boolean updateGeoLocation(String latitude, String longitude) {
        if (latitude !=null && longitude != null && latitude.length() > 0 && longitude.length() > 0 ) {
            if ( latitude.equals(strLatitude) && longitude.equals(strLongitude) ) {
                return false;
            }
            strLatitude = latitude;
            params.put("geo_lat", latitude);
            strLongitude = longitude;
            params.put("geo_lng", longitude);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Blocking advertising ID lookup, called on the loader thread by callAPI. Any exception is
     * logged and leaves the ID parameters as they were.
     */
    public void getIdThread() {
// 端末IDを取得する
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            log.w(TAG, e.toString());
        } catch (GooglePlayServicesNotAvailableException e) {
            log.w(TAG, e.toString());
        } catch (IllegalStateException e) {
            log.w(TAG, e.toString());
        } catch (GooglePlayServicesRepairableException e) {
            log.w(TAG, e.toString());
        } catch (Exception e) {
            log.w(TAG, e.toString());
        }
        if (adInfo != null) {
            final String adId = adInfo.getId();
            final boolean limitFlg = adInfo.isLimitAdTrackingEnabled();
            // A non-empty ID is stored together with its tracking flag. The URL is then rebuilt so
            // that the request that follows carries i_adid and ad_track.
            if (adId != null && adId.length() > 0) {
                setAdId(adId);
                setAdLimitTrack(limitFlg);

                setAdTagRequestURL(); // 必要ならばAd_idを付与したデータを作成する
            }
        }
        // Set even after a failure, so callAPI does not retry the lookup on later loads of this
        // loader.
        adIDUpdated = true;
    }

  /**
   * APIを呼び出す
   */
  public class APITask implements Runnable {
      GNAdLoadEventListener listener;
      String appId;

      public APITask(GNAdLoadEventListener listener, String appId) {
      this.listener = listener;
      this.appId = appId;
    }

    /**
     * APIを呼び出して広告タグを取得する
     *
     * @param appId アプリID
     * @return {@link GNBanner}
     * @throws GNSException ネットワークエラー
     */
      private ArrayList<GNBanner> callAPI(String appId) throws GNSException {
      // Stays null if the request throws GNSException, and the main-thread callback then reports
      // loadFailed.
      ArrayList<GNBanner> tags = null;
      if (appId != null && !"".equals(appId)) {
          // The lookup runs before the URL is logged and used, so a successful lookup already
          // shows up in this first request.
          if (!adIDUpdated){
              getIdThread();
          }
          log.i(GNAdLoader.TAG, "willStartLoadURL : " + adTagURL); // debug ログを出力
          try{
              GNSHttpConnection connection = new GNSHttpConnection();
              connection.setUrl(adTagURL).setConnectTimeout(TIMEOUT_CONNECTION).setReadTimeout(TIMEOUT_SO).setUserAgent(GNAdLoader.this.strUa);
              connection.execGet();
              // A status other than 200 leaves the body empty, and that empty string is still
              // handed to the parser.
              String response = "";
              if (connection.getStatusCode() == HttpURLConnection.HTTP_OK) {
                  response = connection.getBody();
                  log.i(GNAdLoader.TAG, "didReceiveResponse : " + response); // debug ログを出力
              } else {
                  log.w(GNAdLoader.TAG, "STATUS_CODE="+connection.getStatusCode());
              }
              // Non-mediation responses are parsed together with the shared tags list, while
              // mediation responses go through a separate extractor.
              if(!isUsingMediation){
                  tags =  GNBanner.fromJson(response, getTags());
              }else{
                  tags =  GNBanner.extractMediationBanner(response);
              }
          } catch (GNSException e) {
              log.w(GNAdLoader.TAG, "callAPI " + e.getMessage());
              e.printStackTrace();
          }
      } else {
        // A missing app ID is thrown rather than returned as null. run() catches it, so the
        // listener gets loadFailed.
        throw new GNSException(GNSException.ERR_BANNER_APP_ID_IS_REQUIRED);
      }

      return tags;
    }

    @Override
      public void run() {
      // loadAd sets handler before starting the thread that calls this, so the request is posted.
      if (handler != null) {
        handler.post(new Runnable() {
            @Override
            public void run() {
            // quitSafely lets this already running task finish and then stops the looper, so each
            // HandlerThread serves one request.
            Looper.myLooper().quitSafely();
            ArrayList<GNBanner> data = null;
            try {
                log.i(GNAdLoader.TAG, "appId=" + APITask.this.appId);
              data = callAPI(APITask.this.appId);
            } catch (GNSException e) {
                log.w(GNAdLoader.TAG, "Failed load Ad tag", e);
            }
            final ArrayList<GNBanner> result = data;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                // Cleared on the main thread before the listener runs, so a listener can start
                // another load from inside its callback.
                bAdLoading = false;
                if (listener != null) {
                    if (result != null) {
                        listener.loadFinished(result);
                    } else {
                        listener.loadFailed();
                    }
                }
                }
            });
            }
        });
      }
    }
  }

    public void setTestSdkBaseUrl(String url) {
        // The URL is taken only after setTestMode(true). Calls made earlier, and null or empty
        // URLs, are ignored.
        if ( !testMode ) {
            return;
        }
        if ( url != null && url.length() > 0) {
            this.sdk_base_url_test = url;
        }
    }

    /**
     * Affects BASE_URL and the tkf flag the next time the URL is built, and decides how each
     * response is parsed.
     */
    public void setUsingMediation(boolean isUsingMediation){
        this.isUsingMediation = isUsingMediation;
    }

}

/*
 * Connects an AdMob custom banner event to a GNAdMediationView. requestBannerAd splits the server
 * parameter into an app ID and a log level, checks the ID and the requested size, and maps that
 * size to the nearest standard banner using findBestSize and isSizeAppropriate. It then builds the
 * view, installs a GNAdEventListener that turns view events into CustomEventBannerListener
 * callbacks, and starts the ad loop. The view, logger and log level are instance fields shared by
 * requestBannerAd, the anonymous listener and onDestroy. Each check failure reports
 * ERROR_CODE_INVALID_REQUEST and returns before any view is created.
 */
package jp.co.privonia.gnadsdk.banner;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

/**
 * AdMob からメディエーション機能を利用して PRIVONIA Ad SDK によるバナーの表示を行うためのアダプタです.<br>
 * AdMob の CustomEventBanner を実装し、 AdMob のカスタムイベントによるイベント処理を実行します.<br>
 * GNAdMediationAdapter を PRIVONIA Ad SDK のバナー表示/リクエスト/再生成の実行のために使用します。<br>
 * 実装するリスナーは GNAdEventListener を継承して実装します。<br>
 */
public class GNAdMediationAdapter implements CustomEventBanner {

  /**
   * Nothing is set up here; all state is created per request in requestBannerAd.
   */
  public GNAdMediationAdapter() {
  }

  /**
   * GADBannerViewと表示回数によるリフレッシュ呼び出しが実行されます.
   * 
   * @param context
   *          バナーを表示する Android の Context
   * @param listener
   *          メディエーションリスナ
   * @param serverParameter
   *          アプリケーションID,ログレベル
   * @param adSize
   *          AdMobのアドサイズ
   * @param mediationAdRequest
   *          リクエストオプション
   * @param bundle
   *          未使用
   */
  @Override
  public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize adSize,
      MediationAdRequest mediationAdRequest, Bundle bundle) {

    // カンマでアプリケーション番号とログレベルを取得
    if (serverParameter == null || serverParameter.length() == 0) {
      // A null or empty parameter fails before splitting, so it logs through android.util.Log
      // because the GNAdLogger does not exist yet.
      Log.e(LOG_TAG, "requestBannerAd :  Mediation Parameter AppId is empty.");
      listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
      return;
    }

    // The expected form is "appId,level": for example "1234,warn" gives ["1234","warn"], fields
    // after the second are ignored, and "1234" alone leaves sLogLevel empty.
    String[] args = serverParameter.split(",");
    String sAppId = "";
    String sLogLevel = "";
    if (args.length > 0) {
      sAppId = args[0]; // アプリケーション番号
    }
    if (args.length > 1) {
      sLogLevel = args[1]; // ログレベル
    }

    // ログレベルを設定
    if(sLogLevel != null && sLogLevel.length() != 0) {
      if(sLogLevel.equalsIgnoreCase("info")) {
        nLogLevel = Log.INFO;
      }
      else if(sLogLevel.equalsIgnoreCase("warn")) {
        nLogLevel = Log.WARN;
      }
      else if(sLogLevel.equalsIgnoreCase("none")) {
        nLogLevel = Integer.MAX_VALUE;
      }
    } else {
      nLogLevel = Integer.MAX_VALUE;
    }
    
    // アプリケーションIDの数値チェック
    try {
      // This only checks that the ID parses as an int, and the parsed number is discarded because
      // setAppId receives the string. ",info" (empty ID), "12a" and values above Integer.MAX_VALUE
      // fail here.
      Integer.parseInt(sAppId);
    } catch (NumberFormatException e) {
      Log.e(LOG_TAG, "requestBannerAd :  Mediation Parameter AppId is not number:" + sAppId);
      listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
      return;
    }
    
    // The logger is built only after the parameter checks pass, using the chosen level, and the
    // listener callbacks below capture it.
    log = new GNAdLogger(LOG_TAG, nLogLevel);
    if(adSize != null) {
      log.i(LOG_TAG,"requestBannerAd :  AdSize=" + adSize.toString() + " AppId=" + sAppId + " start.");
    }
    
    // 異常サイズチェック
    if(adSize.getWidth() < 0 || adSize.getHeight() < 0) {
      Log.e(LOG_TAG,"requestBannerAd :  Invalid GNAdSize.");
      listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
      return;
    }
    // AdMobのサイズからGNAdSizeを取得.
    AdSize bestSize = findBestSize(adSize);
    // A null result means no standard size lies within 0.8x to 1.25x on both axes; for example, a
    // 100x100 request matches none.
    if (bestSize == null) {
      Log.e(LOG_TAG, "requestBannerAd :  Can not find best size for AdSize.");
      listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
      return;
    }
    log.i(LOG_TAG,"requestBannerAd : bestAdSize:" + bestSize.getWidth() + "x" + bestSize.getHeight());

    // The GN size comes from the chosen standard size, not from the requested one, and the view
    // gets the same log level and the raw app ID string.
    mAdView = new GNAdMediationView(context, GNAdSize.fromValue(bestSize.getWidth(), bestSize.getHeight()),
                  GNTouchType.TAP);
    mAdView.setLogPriority(nLogLevel);
    mAdView.setAppId(sAppId);

    // GNリスナー実装
    mAdView.setListener(new GNAdEventListener() {

      // InternalBrowserバナークリックイベント.
      @Override
      public boolean onShouldStartInternalBrowserWithClick(String MediaId) {
        return false;
      }

      // InternalBrowserクローズイベント.
      // closeアクションが実行された時のイベントです。
      @Override
      public void onTerminateInternalBrowser(GNAdView adView) {
        log.i(LOG_TAG, "onTerminateInternalBrowser :  InternalBrowser Terminate.");
        listener.onAdClosed();
      }

      // InternalBrowserリンクイベント.
      // 広告のリンクが押され、インターナルブラウザが開始した時のイベントです。
      @Override
      public void onStartInternalBrowser(GNAdView adView) {
        log.i(LOG_TAG, "onStartInternalBrowser :  InternalBrowser Startup for Ad clicked.");
        // A click that opens the internal browser is reported as both clicked and opened, while an
        // external-browser click is reported as clicked plus left-application.
        listener.onAdClicked();
        listener.onAdOpened();
      }

      // ExternalBrowserリンクイベント.
      // 広告のリンクが押され、外部ブラウザが開始した時のイベントです。
      @Override
      public void onStartExternalBrowser(GNAdView adView) {
        log.i(LOG_TAG, "onStartExternalBrowser :  ExternalBrowser Startup for Ad clicked.");
        listener.onAdClicked();
        listener.onAdLeftApplication();
      }

      // 広告受信イベント.
      @Override
      public void onReceiveAd(GNAdView adView) {
        // The loop started at the end of requestBannerAd is stopped on the first received ad, and
        // then the view itself is passed to onAdLoaded as the banner.
        mAdView.stopAdLoop();
        log.i(LOG_TAG, "onReceiveAd :  Received Ad.");
        listener.onAdLoaded(mAdView);
      }

      // 広告非表示イベント.
      // 閉じるボタンでバナーが閉じられた時のイベントです。
      @Override
      public void onAdHidden(GNAdView adView) {
        log.i(LOG_TAG, "onAdHidden :  Ad hidden.");
        listener.onAdClosed();
      }

      // 広告受信失敗イベント.
      @Override
      public void onFaildToReceiveAd(GNAdView adView) {
        log.i(LOG_TAG, "onFaildToReceiveAd :  Failed to receive Ad.");
        // A receive failure is reported as no fill, which differs from the invalid-request code
        // used for parameter and size errors.
        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
      }

    });

    // バナー取得開始.
    mAdView.startAdLoop();
  }

  /**
   * GADBannerViewと表示回数によるリフレッシュ呼び出しが実行終了.
   * 
   */
  @Override
  public void onDestroy() {
    // The null check covers a destroy call when requestBannerAd returned before creating the view,
    // for example after a parameter error.
    if (mAdView != null) {
      mAdView.stopAdLoop();
      mAdView.clearAdView();
    }
  }

  /**
   * GADBannerViewと表示停止が実行されます.
   * 
   */
  @Override
  public void onPause() {
  }

  /**
   * GADBannerViewと表示復帰が実行されます.
   * 
   */
  @Override
  public void onResume() {
  }


  // バナーView.
  private GNAdMediationView mAdView = null;
  private static final String LOG_TAG = "GNAdMediationAdapter-2.0.0";
  private GNAdLogger log;
  /**
   * Integer.MAX_VALUE is above every android.util.Log priority, and requestBannerAd uses it to
   * mean that logging is off.
   */
  private int nLogLevel = Integer.MAX_VALUE;

  /**
   * AdMobのサイズからGNAdSizeを取得.
   * 
   * @param adSize
   *          AdMobのAdSize
   * @return 最適なGNAdSize
   */
  public AdSize findBestSize(AdSize adSize) {
    AdSize bestSize = null;
    // The score is the area ratio folded into (0,1]. For a 320x60 request, BANNER 320x50 passes
    // (50 >= 48) with 16000/19200 ≈ 0.833, FULL_BANNER fails on width (468 > 400), and
    // LARGE_BANNER fails on height (100 > 75), so BANNER is chosen.
    float bestMatchFactor = 0;
    int adSizeWidth = adSize.getWidth();
    int adSizeHeight = adSize.getHeight();
    // Google advertisingによってカスタムイベントが設定する標準のバナーサイズの配列.
    for (AdSize size : new AdSize[] { 
        AdSize.BANNER,
        AdSize.FULL_BANNER, 
        AdSize.LARGE_BANNER, 
        AdSize.LEADERBOARD,
        AdSize.MEDIUM_RECTANGLE, 
        AdSize.WIDE_SKYSCRAPER }) {
      int candidateWidth = size.getWidth();
      int candidateHeight = size.getHeight();
      if (!isSizeAppropriate(adSize, candidateWidth, candidateHeight)) {
        continue;
      }
      // 合致するマッチングスコアを算出.
      float matchFactor = (float) (candidateWidth * candidateHeight) / (adSizeWidth * adSizeHeight);
      // Inverting ratios above 1 gives a candidate 25% larger the same score as one 20% smaller
      // (1/1.25 = 0.8).
      if (matchFactor > 1) {
        matchFactor = 1 / matchFactor;
      }
      // The comparison is strict, so on equal scores the earlier array entry is kept.
      if (matchFactor > bestMatchFactor) {
        bestMatchFactor = matchFactor;
        bestSize = size;
      }
    }
    return bestSize;
  }

  /**
   * 指定のサイズが比較元の幅・高さの0.8倍から1.25倍の範囲内かをチェック.
   * 
   * @param obj
   *          比較元オブジェクト
   * @param width
   *          比較対象の幅
   * @param height
   *          比較対象の高さ
   * @return 範囲内であればtrue
   */
  public boolean isSizeAppropriate(AdSize obj, int width, int height) {
    int objW = obj.getWidth();
    int objH = obj.getHeight();
    // Bounds are inclusive, checked per axis in float; for 320x50 the accepted widths are 256 to
    // 400 and the accepted heights 40 to 62.5.
    if (width <= objW * 1.25f && width >= objW * 0.8f && height <= objH * 1.25f && height >= objH * 0.8f)
      return true;
    return false;
  }

}

package jp.co.privonia.gnadsdk.fullscreeninterstitial;

import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * インターステイシャルリクエスト通知用インタフェース
 *
 */
public interface GNSFullscreenInterstitialAdListener {

    /**
     * 広告取得成功通知イベントです
     */
    void  fullscreenInterstitialAdDidReceiveAd();

    /**
     * 広告取得失敗通知イベントです
     * @param exception 起きた問題の例外
     */
    void didFailToLoadWithError(GNSException exception);

    /**
     * 広告表示開始通知イベントです(表示時に呼び出されます)
     * @param adnetworkName 広告ネットワーク名
     */
    void fullscreenInterstitialAdWillPresentScreen(String adnetworkName);

    /**
     * 広告閉じた通知イベントです
     * @param adnetworkName adnetworkName 広告ネットワーク名
     */
    void fullscreenInterstitialAdDidClose(String adnetworkName);

}

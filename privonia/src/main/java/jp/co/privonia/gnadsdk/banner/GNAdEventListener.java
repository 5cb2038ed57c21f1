package jp.co.privonia.gnadsdk.banner;

/**
 * Listener for the lifecycle of one GNAdView: loading, hiding and landing-page browsers.
 */
public interface GNAdEventListener {
  /**
   * An ad was received.
   */
  void onReceiveAd(GNAdView adView);

  /**
   * There was an error loading an ad.
   */
  void onFaildToReceiveAd(GNAdView adView);

  /**
   * hide an ad placeholder when there was an error loading an ad.
   */
  void onAdHidden(GNAdView adView);

  /**
   * The external browser is activated associated with the display of the landing page.
   */
  void onStartExternalBrowser(GNAdView adView);

  /**
   * The internal browser is activated associated with the display of the landing page.
   */
  void onStartInternalBrowser(GNAdView adView);

  /**
   * The internal browser is terminated associated with the display of the landing page.
   */
  void onTerminateInternalBrowser(GNAdView adView);

  /**
   * User click ad.
   *
   * @param url landing page url
   */
  boolean onShouldStartInternalBrowserWithClick(String url);
}

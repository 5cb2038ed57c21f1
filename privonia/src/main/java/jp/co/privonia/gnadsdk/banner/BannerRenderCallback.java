package jp.co.privonia.gnadsdk.banner;

/**
 * Callback fired once a banner has been rendered, passing the banner that was drawn.
 */
public interface BannerRenderCallback {
  /**
   * Callback when the ad is rendered.
   *
   * @param banner information of ad
   */
  void onBannerRendered(GNBanner banner);
}

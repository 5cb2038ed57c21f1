package jp.co.privonia.gnsadapter;

/**
 * The reward video adapter of the tests' "Test" network, as an app ships it.
 */
public class GNSAdapterTestRewardVideoAd extends GNSAdapterTestFullscreenInterstitialAd {
}

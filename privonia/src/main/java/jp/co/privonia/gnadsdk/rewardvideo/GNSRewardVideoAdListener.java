package jp.co.privonia.gnadsdk.rewardvideo;

/**
 * The app's listener of a GNSRewardVideoAd; every call arrives on the UI thread.
 */
public interface GNSRewardVideoAdListener {

    void rewardVideoAdDidReceiveAd();

    /**
     * Also receives show failures, such as a video already playing or no ad ready.
     */
    void didFailToLoadWithError(GNSVideoRewardException exception);

    void rewardVideoAdDidStartPlaying(GNSVideoRewardData videoRewardData);

    void didRewardUserWithReward(GNSVideoRewardData videoRewardData);

    void rewardVideoAdDidClose(GNSVideoRewardData videoRewardData);
}

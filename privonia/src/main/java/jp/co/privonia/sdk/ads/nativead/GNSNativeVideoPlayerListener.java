package jp.co.privonia.sdk.ads.nativead;

import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * Events of a GNSNativeVideoPlayerView, each with the view as its sender.
 */
public interface GNSNativeVideoPlayerListener {
    void onVideoReceiveSetting(GNSNativeVideoPlayerView videoView);

    void onVideoFailWithError(GNSNativeVideoPlayerView videoView, GNSException exception);

    void onVideoStartPlaying(GNSNativeVideoPlayerView videoView);

    void onVideoPlayComplete(GNSNativeVideoPlayerView videoView);

    void onVideoClose(GNSNativeVideoPlayerView videoView);
}

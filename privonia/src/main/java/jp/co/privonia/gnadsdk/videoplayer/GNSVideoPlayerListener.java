package jp.co.privonia.gnadsdk.videoplayer;

import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * Listener class to detect video playback event of GNSVideoPlayerView.
 * The class to set listener is {@link GNSVideoPlayerView}.
 */
public interface GNSVideoPlayerListener {
    /**
     * VAST XML parse finish.
     *
     * @param sender GNSVideoPlayerView
     */
    public void onVideoReceiveSetting(GNSVideoPlayerView sender);

    /**
     * An error occurred while loading or playing the video.
     *
     * @param sender    GNSVideoPlayerView
     * @param exception Error information
     */
    public void onVideoFailWithError(GNSVideoPlayerView sender, GNSException exception);

    /**
     * Movie playback started
     *
     * @param sender GNSVideoPlayerView
     */
    public void onVideoStartPlaying(GNSVideoPlayerView sender);

    /**
     * Play the video to the end
     *
     * @param sender GNSVideoPlayerView
     */
    public void onVideoPlayComplete(GNSVideoPlayerView sender);

    /**
     * The video player was closed.
     *
     * @param sender GNSVideoPlayerView
     */
    public void onVideoClose(GNSVideoPlayerView sender);
}

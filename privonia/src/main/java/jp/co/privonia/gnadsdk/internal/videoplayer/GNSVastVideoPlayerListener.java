/*
 * Callbacks a VAST video player uses to report settings received, failure with a GNSException,
 * playback start, completion and close.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import jp.co.privonia.gnadsdk.common.GNSException;

public interface GNSVastVideoPlayerListener {

	public void onVideoReceiveSetting();
	
	public void onVideoFailWithError(GNSException error);

	public void onVideoStartPlaying();
	
	public void onVideoPlayComplete();
	

	public void onVideoPlayClose();

}

/*
 * Wraps a single VAST video player view inside a FrameLayout and forwards loading, playback, mute,
 * control-visibility, size and timing calls to it. The constructors create that inner view and add
 * it as a child. Player events come back through one relay listener, which passes each one on to
 * the caller's listener with this wrapper as the source. Both public load methods send VAST XML to
 * loadExec, so the no-argument load only has content if setVastXml was called first. Getters
 * return false or 0 when the inner view is null.
 */
package jp.co.privonia.sdk.ads.nativead;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerListener;
import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerView;

public class GNSNativeVideoPlayerView extends FrameLayout {
  private static final String TAG = "GNSNativeVideoPlayerView";
  /**
   * Holds the XML given to setVastXml until load() passes it on unchanged; it stays null if
   * setVastXml was never called.
   */
  private String mVastXml;

  /**
   * Tells loadExec which loader to call on the inner view, loadUrl for URL and loadXml for XML.
   */
  protected enum LoadType {
    URL, XML
  }

  // Variable
  protected GNAdLogger log;

  protected GNSNativeVideoPlayerListener nativeVideoListener;
  protected GNSVastVideoPlayerView videoView;

  /**
   * Registered on the inner view in initVideoPlayer, so it is attached before any load. Each
   * callback checks nativeVideoListener for null, so events that fire before setListener are
   * dropped rather than queued.
   */
  protected GNSVastVideoPlayerListener videoPlayerListener = new GNSVastVideoPlayerListener() {
    @Override
    public void onVideoReceiveSetting() {
      if (nativeVideoListener != null) {
        nativeVideoListener.onVideoReceiveSetting(GNSNativeVideoPlayerView.this);
      }
    }

    @Override
    public void onVideoFailWithError(GNSException exception) {
      if (nativeVideoListener != null) {
        nativeVideoListener.onVideoFailWithError(GNSNativeVideoPlayerView.this, exception);
      }
    }

    @Override
    public void onVideoStartPlaying() {
      if (nativeVideoListener != null) {
        nativeVideoListener.onVideoStartPlaying(GNSNativeVideoPlayerView.this);
      }
    }

    @Override
    public void onVideoPlayComplete() {
      if (nativeVideoListener != null) {
        nativeVideoListener.onVideoPlayComplete(GNSNativeVideoPlayerView.this);
      }
    }

    @Override
    public void onVideoPlayClose() {
      // The inner close event is reported to the caller as onVideoClose.
      if (nativeVideoListener != null) {
        nativeVideoListener.onVideoClose(GNSNativeVideoPlayerView.this);
      }
    }
  };

  /**
   * Passes null attributes to the two-argument super constructor; like the other constructors, it
   * then builds the inner player.
   */
  public GNSNativeVideoPlayerView(Context context) {
    super(context, null);
    initVideoPlayer(context);
  }

  public GNSNativeVideoPlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initVideoPlayer(context);
  }

  public GNSNativeVideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initVideoPlayer(context);
  }

  /**
   * Has no null check because every constructor runs initVideoPlayer, which leaves videoView
   * non-null.
   */
  public GNSNativeVideoPlayerView setActivity(final Activity activity) {
    videoView.setActivity(activity);
    return this;
  }

  public void resume() {
    log.debug_i(TAG, "resume call");
    if (videoView != null) {
      videoView.resume();
    }
  }

  public void pause() {
    log.debug_i(TAG, "pause call");
    if (videoView != null) {
      videoView.pause();
    }
  }

  public void remove() {
    log.debug_i(TAG, "remove call");
    if (videoView != null) {
      videoView.remove();
    }
  }

  // ------------------------------------
  // GNVideoPlayer member
  // ------------------------------------

  // region Load

  /**
   * 広告のロード
   */
  public synchronized GNSNativeVideoPlayerView load() {
    log.debug_i(TAG, "load");

    // A null mVastXml is passed through as is, and the inner view decides what happens.
    loadExec(mVastXml, LoadType.XML);

    return this;
  }

  /**
   * 広告のロード
   */
  public synchronized GNSNativeVideoPlayerView load(GNNativeAd nativeAd) {
    log.debug_i(TAG, "load");

    // Reads the ad's vast_xml field directly, so a null nativeAd throws NullPointerException
    // before anything loads.
    loadExec(nativeAd.vast_xml, LoadType.XML);

    return this;
  }

  /**
   * VASTのxmlを設定します
   *
   * @param xml VAST XML
   * @return self GNSNativeVideoPlayerView自身
   */
  public GNSNativeVideoPlayerView setVastXml(final String xml) {
    mVastXml = xml;
    return this;
  }
  // endregion

  public GNSNativeVideoPlayerListener getListener() {
    return nativeVideoListener;
  }

  /**
   * Only the caller's listener is stored. The inner view is given this wrapper's relay listener
   * again, not the caller's, so callbacks still arrive with this wrapper as the source.
   */
  public GNSNativeVideoPlayerView setListener(GNSNativeVideoPlayerListener videoPlayerListener) {
    this.nativeVideoListener = videoPlayerListener;
    if (videoView != null) {
      videoView.setListener(this.videoPlayerListener);
    }
    return this;
  }

  public boolean isReady() {

    if (videoView != null) {
      return (videoView.isReady());
    } else {
      return false;
    }
  }

  // region Show/Control

  /**
   * 広告の表示
   */
  public synchronized GNSNativeVideoPlayerView show() {

    if (videoView != null) {
      videoView.show();
    }

    return this;
  }

  /**
   * 広告の再表示
   */
  public synchronized GNSNativeVideoPlayerView replay() {

    if (videoView != null) {
      videoView.replay();
    }

    return this;
  }

  /**
   * Muteの状態を設定します
   *
   * @param flg true:Mute,false:非Mute
   * @return self GNSNativeVideoPlayerView自身
   */
  public GNSNativeVideoPlayerView setMuted(boolean flg) {

    if (videoView != null) {
      videoView.setMuted(flg);
    }

    return this;
  }

  /**
   * Muteの状態を取得します
   *
   * @return true:Mute.false:非Mute
   */
  public boolean getMuted() {

    if (videoView != null) {
      return videoView.getMuted();
    } else {
      return false;
    }
  }
  // endregion

  // region Visibility
  /**
   * デフォルトのMuteボタンの表示/非表示を設定します
   *
   * @param flg true:表示,false:非表示
   * @return self GNSNativeVideoPlayerView自身
   */
  public GNSNativeVideoPlayerView setVisibilityMuteButton(boolean flg) {

    if (videoView != null) {
      videoView.setVisibilityMuteButton(flg);
    }

    return this;
  }

  /**
   * デフォルトのMuteボタンの表示/非表示設定を取得します
   *
   * @return true:表示,false:非表示
   */
  public boolean getVisibilityMuteButton() {

    if (videoView != null) {
      return (videoView.getVisibilityMuteButton());
    } else {
      return false;
    }

  }

  /**
   * デフォルトのProgressBarの表示/非表示を設定します
   *
   * @param flg true:表示,false:非表示
   * @return self GNSNativeVideoPlayerView自身
   */
  public GNSNativeVideoPlayerView setVisibilityProgressbar(boolean flg) {

    if (videoView != null) {
      videoView.setVisibilityProgressbar(flg);
    }

    return this;
  }

  /**
   * デフォルトのProgressBarの表示/非表示設定を取得します
   *
   * @return true:表示,false:非表示
   */
  public boolean getVisibilityProgressbar() {

    if (videoView != null) {
      return (videoView.getVisibilityProgressbar());
    } else {
      return false;
    }
  }

  /**
   * デフォルトのReplayボタンの表示/非表示を設定します
   *
   * @param flg true:表示,false:非表示
   * @return self GNSNativeVideoPlayerView自身
   */
  public GNSNativeVideoPlayerView setVisibilityReplayButton(boolean flg) {

    if (videoView != null) {
      videoView.setVisibilityReplayButton(flg);
    }

    return this;
  }

  /**
   * デフォルトのReplayボタンの表示/非表示設定を取得します
   *
   * @return true:表示,false:非表示
   */
  public boolean getVisibilityReplayButton() {

    if (videoView != null) {
      return (videoView.getVisibilityReplayButton());
    } else {
      return false;
    }
  }
  // endregion

  // region View Size
  public int getMediaFileWidth() {
    if (videoView != null) {
      return videoView.getMediaFileWidth();
    } else {
      log.debug_e(TAG, "getMediaFileWidth videoView is null");
      return 0;
    }
  }

  public int getMediaFileHeight() {
    if (videoView != null) {
      return videoView.getMediaFileHeight();
    } else {
      log.debug_e(TAG, "getMediaFileHeight videoView is null");
      return 0;
    }
  }

  public float getMediaFileAspect() {
    if (videoView != null) {
      // Divides width by height as floats, so 1280 by 720 gives about 1.78. A height of 0 gives
      // Infinity or NaN rather than an exception.
      return (float) videoView.getMediaFileWidth() / (float) videoView.getMediaFileHeight();
    } else {
      log.debug_e(TAG, "getMediaFileAspect videoView is null");
      return 0;
    }
  }
  // endregion

  // region Video Playback
  public float getDuration() {
    if (videoView != null) {
      return videoView.getDuration();
    } else {
      log.debug_e(TAG, "getDuration videoView is null");
      return 0;
    }
  }

  public float getCurrentPosition() {
    if (videoView != null) {
      return videoView.getCurrentPosition();
    } else {
      log.debug_e(TAG, "getCurrentPosition videoView is null");
      return 0;
    }
  }

  public boolean isPlaying() {
    if (videoView != null) {
      return videoView.isPlaying();
    } else {
      log.debug_e(TAG, "isPlaying videoView is null");
      return false;
    }
  }
  // endregion


  // ------------------------------------
  // Internal method / property
  // ------------------------------------

  protected GNSNativeVideoPlayerView initVideoPlayer(Context context) {
    // The null guard makes construction happen once. log is assigned only inside this branch, and
    // every other method that logs depends on this having run.
    if (videoView == null) {
      log = GNAdLogger.getInstance();
      log.setManifestMetaData(context);

      log.debug_i(TAG, "initVideoPlayer videoView == null");

      videoView = new GNSVastVideoPlayerView(context);
      videoView.setListener(videoPlayerListener);

      // The child fills the wrapper's width, and its height follows the inner player's own
      // measurement.
      this.addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    return this;
  }

  /**
   * Synchronized on this object, the same lock held by load, show and replay. A load therefore
   * cannot interleave with those calls made from other threads.
   */
  protected synchronized GNSNativeVideoPlayerView loadExec(String string, LoadType loadType) {

    log.debug_i(TAG, "load loadType=" + loadType);

    if (videoView != null) {
      // VideoViewが生成済みの場合

      log.debug_i(TAG, "load videoView != null");

      // Any LoadType other than URL or XML falls through both branches, and nothing is loaded.
      if (loadType == LoadType.URL) {
        videoView.loadUrl(string);
      } else if (loadType == LoadType.XML) {
        videoView.loadXml(string);
      }

    } else {
      //error
      log.debug_i(TAG, "load videoView == null");

    }

    // Returns this even when nothing was loaded, so callers learn about a load failure only
    // through onVideoFailWithError, not from the return value.
    return this;
  }
}

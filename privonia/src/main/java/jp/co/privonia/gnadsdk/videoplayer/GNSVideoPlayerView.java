package jp.co.privonia.gnadsdk.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerListener;
import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerView;

/**
 * Video playback View Class for video ad. This Class extended FrameLayout.
 *
 * <BR><BR>
 * Public method list
 * <TABLE BORDER="1" WIDTH="100%" CELLPADDING="3" CELLSPACING="0" SUMMARY="">
 * <TR BGCOLOR="#CCCCFF" CLASS="TableHeadingColor">
 * <TD COLSPAN=2><FONT SIZE="+2"><B>video playback</B></FONT></TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>create</TD>
 * <TD>Call the create function.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>start</TD>
 * <TD>Call the start function.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>resume</TD>
 * <TD>Call the resume function.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>pause</TD>
 * <TD>Call the pause function.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>stop</TD>
 * <TD>Call the stop function.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>remove</TD>
 * <TD>Call the remove function.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>loadUrl</TD>
 * <TD>Sets the url that is the destination of the xml file. This method include load vast xml file.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>loadXml</TD>
 * <TD>Sets the xml string. This method include load vast xml file.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>load</TD>
 * <TD>Load the XML set by setVastXml(). This method include load vast xml file.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>setVastXml</TD>
 * <TD>Sets the xml string.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>setListener</TD>
 * <TD>Sets the listener of class GNSVideoPlayerListener.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>isReady</TD>
 * <TD>You can confirm that video is ready to playback.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>show</TD>
 * <TD>Call this function to playback the video after calling the load function.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>replay</TD>
 * <TD>Call this function to replay the video.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD COLSPAN=2><FONT SIZE="+2"><B>playback settings</B></FONT></TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>setMuted</TD>
 * <TD>Mute switch. It also reflects to the button of display in sound mute.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>getMuted</TD>
 * <TD>Mute switch. It also reflects to the button of display in sound mute.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>setAutoLoop</TD>
 * <TD>Indicate if to loop the video at the same time or single.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>getAutoLoop</TD>
 * <TD>Indicate if to loop the video at the same time or not.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>setVisibilityMuteButton</TD>
 * <TD>Volume mute display control.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>getVisibilityMuteButton</TD>
 * <TD>Volume mute display control.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>setVisibilityProgressbar</TD>
 * <TD>Progress bar display control.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>getVisibilityProgressbar</TD>
 * <TD>Progress bar display control.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>setVisibilityCurrentTimeLabel</TD>
 * <TD>Position display control on time of reproduction of progress bar display.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>getVisibilityCurrentTimeLabel</TD>
 * <TD>Position display control on time of reproduction of progress bar display.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>setVisibilityReplayButton</TD>
 * <TD>Playback button display control which is the replay.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>getVisibilityReplayButton</TD>
 * <TD>Playback button display control which is the replay.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>getMediaFileWidth</TD>
 * <TD>Get Media file width.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>getMediaFileHeight</TD>
 * <TD>Get Media file height.</TD>
 * </TR>
 * <TR BGCOLOR="white" CLASS="TableRowColor">
 * <TD>getMediaFileAspect</TD>
 * <TD>Get Media file aspect of view.</TD>
 * </TR>
 *
 * </TABLE>
 */
public class GNSVideoPlayerView extends FrameLayout {

    private static final String TAG = "GNSVideoPlayerView";            // logcat tag

    private GNAdLogger log;                                                    // log output class.

    private GNSVideoPlayerListener videoListener;                            // listener of sdk user

    private GNSVastVideoPlayerView videoView;                                // video view

    /**
     * Holds the xml given to setVastXml and is loaded only by load(). loadXml passes its argument
     * straight through and does not store it here.
     */
    private String mVastXml;

    /**
     * Selects which loader of the internal player loadExec calls for the same data string.
     */
    private enum LoadType {
        URL,
        XML
    }

    /**
     * Constructor.
     *
     * @param context context
     */
    public GNSVideoPlayerView(Context context) {
        // Passing null attributes matches the one-argument FrameLayout constructor. The player is
        // still built the same way as in the inflated constructors.
        super(context, null);

        // initialize video view.
        initVideoPlayer(context);
    }

    /**
     * Constructor.
     *
     * @param context context
     * @param attr    attr
     */
    public GNSVideoPlayerView(Context context, AttributeSet attr) {
        super(context, attr);

        // initialize video view.
        initVideoPlayer(context);
    }

    /**
     * Constructor.
     *
     * @param context     context
     * @param attr        attr
     * @param defaultStyle defaultStyle
     */
    public GNSVideoPlayerView(Context context, AttributeSet attr, int defaultStyle) {
        super(context, attr, defaultStyle);

        // initialize video view.
        initVideoPlayer(context);
    }

    /**
     * Initialize video view.
     *
     * @param context context
     * @return GNSVideoPlayerView
     */
    private GNSVideoPlayerView initVideoPlayer(Context context) {
        // The constructors are the only callers, and this is the only place that assigns videoView
        // or log. Because every constructor runs this, every other method can use log without a
        // null check.
        if (videoView == null) {
            // instance log output class.
            log = GNAdLogger.getInstance();
            // Logger settings are read from the manifest of the given context before the first
            // debug line is written.
            log.setManifestMetaData(context);
            log.debug_i(TAG, "initVideoPlayer videoView == null");

            // instance video view.
            GNSVastVideoPlayerView tmpVideoView = new GNSVastVideoPlayerView(context);
            // The forwarding listener field is initialised before any constructor body runs, so it
            // is already non-null when it is registered here. The internal player reports its
            // events to that listener, never straight to the sdk user.
            videoView = tmpVideoView;

            // localize in VastVideoPlayerListener to reflect callback
            videoView.setListener(vastVideoPlayerListener);

            // add videoView.
            addView(videoView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        return this;
    }

    /**
     * Execute load of xml.
     *
     * @param data     url or xml
     * @param loadType URL or XML
     */
    private synchronized GNSVideoPlayerView loadExec(final String data, final LoadType loadType) {
        // loadUrl, loadXml and load already hold this object's monitor when they call here. Java
        // monitors are reentrant, so the nested synchronized call does not block. show and replay
        // use the same lock, so a load and a show never run side by side.
        log.debug_i(TAG, "loadExec loadType=" + loadType);

        if (videoView != null) {
            log.debug_i(TAG, "loadExec videoView != null");

            // The enum has only two values, so exactly one branch runs. A new LoadType value would
            // fall through both branches and load nothing.
            if (loadType == LoadType.URL) {
                // url load.
                videoView.loadUrl(data);
            } else if (loadType == LoadType.XML) {
                // xml load.
                videoView.loadXml(data);
            }
        } else {
            log.debug_i(TAG, "loadExec videoView == null");
        }

        return this;
    }

    /**
     * Set activity.
     *
     * @param activity Activity instance.
     * @return GNSVideoPlayerView
     */
    public GNSVideoPlayerView setActivity(Activity activity) {
        // Unlike the other methods, this one has no videoView null check. It relies on videoView
        // having been set in the constructor.
        videoView.setActivity(activity);

        return this;
    }

    /**
     * Create the view.
     */
    public void create() {
        log.debug_i(TAG, "create call");
        if (videoView != null) {
            videoView.create();
        }
    }

    /**
     * Start video playback after create the view.<br>
     * <br>
     */
    public void start() {
        log.debug_i(TAG, "start call");
        if (videoView != null) {
            videoView.start();
        }
    }

    /**
     * Resuming video playback from background process.<br>
     * This flow is "Home Button -> App list -> Return App".<br>
     * After return, call this.
     */
    public void resume() {
        log.debug_i(TAG, "resume call");
        if (videoView != null) {
            videoView.resume();
        }
    }

    /**
     * Pause video playback.<br>
     * It call when transitioning to the background process.<br>
     * (Home button, App launch and other)
     */
    public void pause() {
        log.debug_i(TAG, "pause call");
        if (videoView != null) {
            videoView.pause();
        }

    }

    /**
     * stop video.
     */
    public void stop() {
        log.debug_i(TAG, "stop call");
        if (videoView != null) {
            videoView.stop();
        }
    }

    /**
     * destroy video.
     */
    public void remove() {
        log.debug_i(TAG, "remove call");
        if (videoView != null) {
            videoView.remove();
        }
    }

    /**
     * Sets the url that is the destination of the xml file.<BR><BR>
     * This method include load vast xml file.<BR><BR>
     *
     * @param url : Desired URL <BR>
     * @return GNSVideoPlayerView
     */
    public synchronized GNSVideoPlayerView loadUrl(String url) {
        // The full url is written to the debug log. The xml body is not logged in loadXml.
        log.debug_i(TAG, "loadUrl url=" + url);

        // execute load.
        loadExec(url, LoadType.URL);

        return this;
    }

    /**
     * Sets the xml string.
     * This method include load vast xml file.<BR><BR>
     *
     * @param xml : Desired xml <BR>
     */
    public synchronized GNSVideoPlayerView loadXml(String xml) {
        log.debug_i(TAG, "loadXml");

        // execute load.
        loadExec(xml, LoadType.XML);

        return this;
    }

    /**
     * Load the XML set by setVastXml().<BR>
     * This method include load vast xml file.<BR><BR>
     */
    public synchronized GNSVideoPlayerView load() {
        log.debug_i(TAG, "load");

        // execute load.
        loadExec(mVastXml, LoadType.XML);

        return this;
    }

    /**
     * Sets the xml string.<BR><BR>
     *
     * @param xml : Desired xml <BR>
     */
    public GNSVideoPlayerView setVastXml(String xml) {
        mVastXml = xml;
        return this;
    }

    /**
     * Get GNSVideoPlayerListener for the event handler for that to be returned from the status of loading the vast.<BR><BR>
     *
     * @return GNSVideoPlayerListener : Current listener setting items <BR>
     */
    public GNSVideoPlayerListener getListener() {
        return this.videoListener;
    }

    /**
     * Sets the listener for the event handler for that to be returned from the status of loading the vast.<BR><BR>
     *
     * @param listener : listener for the event handler <BR>
     * @return GNSVideoPlayerView
     */
    public GNSVideoPlayerView setListener(GNSVideoPlayerListener listener) {
        // The forwarding listener reads videoListener each time an event arrives. A replacement
        // takes effect with the next event, and null silences all callbacks without detaching the
        // internal player.
        this.videoListener = listener;

        // set video listener.
        if (videoView != null) {
            // localize in VastVideoPlayerListener to reflect callback
            videoView.setListener(vastVideoPlayerListener);
        }

        return this;
    }

    /**
     * You can confirm that video is ready to playback.<BR><BR>
     *
     * @return boolean : video ready status <BR>
     */
    public boolean isReady() {
        // videoView is set in every constructor and never cleared here. These fallback values
        // (false, 0) therefore only guard against a missing player instance.
        if (videoView != null) {
            return videoView.isReady();
        }

        return false;
    }

    /**
     * Call this function to playback the video after calling the load function.<BR><BR>
     *
     * @return GNSVideoPlayerView <BR>
     */
    public synchronized GNSVideoPlayerView show() {
        if (videoView != null) {
            videoView.show();
        }
        return this;
    }

    /**
     * Call this function to replay the video.<BR><BR>
     *
     * @return GNSVideoPlayerView <BR>
     */
    public synchronized GNSVideoPlayerView replay() {
        if (videoView != null) {
            videoView.replay();
        }
        return this;
    }

    /**
     * Mute switch.<BR>
     * It also reflects to the button of display in sound mute.<BR><BR>
     *
     * @param mute : Mute TRUE or FALSE <BR>
     */
    public GNSVideoPlayerView setMuted(final boolean mute) {
        if (videoView != null) {
            videoView.setMuted(mute);
        }
        return this;
    }

    /**
     * Mute switch.<BR>
     * It also reflects to the button of display in sound mute.<BR><BR>
     *
     * @return boolean : Mute TRUE or FALSE <BR>
     */
    public boolean getMuted() {
        if (videoView != null) {
            return videoView.getMuted();
        }

        return false;
    }

    /**
     * Indicate if to loop the video at the same time or single.<BR><BR>
     *
     * @param autoLoop : loop request <BR>
     */
    public GNSVideoPlayerView setAutoLoop(final boolean autoLoop) {
        if (videoView != null) {
            videoView.setAutoLoop(autoLoop);
        }

        return this;
    }

    /**
     * Indicate if to loop the video at the same time or not.<BR><BR>
     *
     * @return boolean : loop request <BR>
     */
    public boolean getAutoLoop() {
        if (videoView != null) {
            return videoView.getAutoLoop();
        }

        return false;
    }

    /**
     * Volume mute display control.<BR><BR>
     *
     * @param visible : UI control request <BR>
     */
    public GNSVideoPlayerView setVisibilityMuteButton(boolean visible) {
        if (videoView != null) {
            videoView.setVisibilityMuteButton(visible);
        }

        return this;
    }

    /**
     * Volume mute display control.<BR><BR>
     *
     * @return boolean : UI control request <BR>
     */
    public boolean getVisibilityMuteButton() {
        if (videoView != null) {
            return videoView.getVisibilityMuteButton();
        }

        return false;
    }

    /**
     * Progress bar display control.<BR><BR>
     *
     * @param visible : UI control request <BR>
     */
    public GNSVideoPlayerView setVisibilityProgressbar(boolean visible) {
        if (videoView != null) {
            videoView.setVisibilityProgressbar(visible);
        }

        return this;
    }

    /**
     * Progress bar display control.<BR><BR>
     *
     * @return boolean : UI control request <BR>
     */
    public boolean getVisibilityProgressbar() {
        if (videoView != null) {
            return videoView.getVisibilityProgressbar();
        }

        return false;
    }

    /**
     * Position display control on time of reproduction of progress bar display.<BR><BR>
     *
     * @param visible : UI control request <BR>
     */
    public GNSVideoPlayerView setVisibilityCurrentTimeLabel(boolean visible) {
        if (videoView != null) {
            videoView.setVisibilityCurrentTimeLabel(visible);
        }

        return this;
    }

    /**
     * Position display control on time of reproduction of progress bar display.<BR><BR>
     *
     * @return boolean : UI control request <BR>
     */
    public boolean getVisibilityCurrentTimeLabel() {
        if (videoView != null) {
            return videoView.getVisibilityCurrentTimeLabel();
        }

        return false;
    }

    /**
     * Playback button display control which is the replay.<BR><BR>
     *
     * @param visible : UI control request <BR>
     */
    public GNSVideoPlayerView setVisibilityReplayButton(boolean visible) {
        if (videoView != null) {
            videoView.setVisibilityReplayButton(visible);
        }

        return this;
    }

    /**
     * Playback button display control which is the replay.<BR><BR>
     *
     * @return boolean : UI control request <BR>
     */
    public boolean getVisibilityReplayButton() {
        if (videoView != null) {
            return videoView.getVisibilityReplayButton();
        }

        return false;
    }

    /**
     * Get Media file width.<BR><BR>
     *
     * @return int : width of media file
     */
    public int getMediaFileWidth() {
        if (videoView != null) {
            return videoView.getMediaFileWidth();
        }

        // The getters for media size, aspect, duration and position return 0 without a player.
        // Callers cannot tell this apart from a real zero value, except through this error log
        // line.
        log.debug_e(TAG, "getMediaFileWidth videoView is null");

        return 0;
    }

    /**
     * Get Media file height.<BR><BR>
     *
     * @return int : height of media file
     */
    public int getMediaFileHeight() {
        if (videoView != null) {
            return videoView.getMediaFileHeight();
        }

        log.debug_e(TAG, "getMediaFileHeight videoView is null");

        return 0;
    }

    /**
     * Get Media file aspect of view.<BR><BR>
     *
     * @return float : aspect ratio (width / height) of media file
     */
    public float getMediaFileAspect() {
        if (videoView != null) {
            // Float division: for a 1280 x 720 media file this gives 1280f / 720f = 1.777... A
            // height of 0 does not throw; it yields Infinity, or NaN when the width is also 0.
            return ((float) videoView.getMediaFileWidth() / (float) videoView.getMediaFileHeight());
        }

        log.debug_e(TAG, "getMediaFileAspect videoView is null");

        return 0;
    }

    public float getDuration() {
        if (videoView != null) {
            return videoView.getDuration();
        }

        log.debug_e(TAG, "getDuration videoView is null");

        return 0;
    }

    public float getCurrentPosition() {
        if (videoView != null) {
            return videoView.getCurrentPosition();
        }

        log.debug_e(TAG, "getCurrentPosition videoView is null");

        return 0;
    }

    public boolean isPlaying() {
        if (videoView != null) {
            return videoView.isPlaying();
        }

        log.debug_e(TAG, "isPlaying videoView is null");

        return false;
    }

    /**
     * Clear cache.<BR><BR>
     */
    @Deprecated
    public GNSVideoPlayerView clearCache() {
        if (videoView != null) {
            videoView.clearCache();
        }

        return this;
    }

    /**
     * Forwards events of the internal video player to the listener of the sdk user.
     */
    private GNSVastVideoPlayerListener vastVideoPlayerListener = new GNSVastVideoPlayerListener() {

        // Each callback checks videoListener at call time, so events that arrive before
        // setListener, or after it is set to null, are dropped.
        @Override
        public void onVideoReceiveSetting() {
            // callback.
            if (videoListener != null) {
                videoListener.onVideoReceiveSetting(GNSVideoPlayerView.this);
            }
        }

        @Override
        public void onVideoFailWithError(GNSException e) {
            // callback.
            if (videoListener != null) {
                videoListener.onVideoFailWithError(GNSVideoPlayerView.this, e);
            }
        }

        @Override
        public void onVideoStartPlaying() {
            // callback.
            if (videoListener != null) {
                videoListener.onVideoStartPlaying(GNSVideoPlayerView.this);
            }
        }

        @Override
        public void onVideoPlayComplete() {
            // callback.
            if (videoListener != null) {
                videoListener.onVideoPlayComplete(GNSVideoPlayerView.this);
            }
        }

        // The internal close event has a different name and is forwarded as onVideoClose.
        @Override
        public void onVideoPlayClose() {
            // callback.
            if (videoListener != null) {
                videoListener.onVideoClose(GNSVideoPlayerView.this);
            }
        }
    };

}

/*
 * Plays a VAST video ad inside a FrameLayout and sends its tracking requests. loadUrl or loadXml
 * resets state and starts a GNSVastRequest. Its success callback rejects media URLs on the stored
 * blacklist, then caches or skips the media file and reports readiness through
 * onVideoReceiveSetting. show builds the controls, points the VideoView at the cached file or the
 * remote URI and starts an in-view check; playback starts only after both the prepared callback
 * and an in-view callback have arrived. While statusPlay is PLAYING, a background thread polls the
 * position every 250 ms to fire start, progress and quartile tracking and to fetch the end card.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.internal.cache.GNSCacheService;
import jp.co.privonia.gnadsdk.internal.inview.GNSInViewCheck;
import jp.co.privonia.gnadsdk.internal.inview.GNSInViewCheckListener;
import jp.co.privonia.gnadsdk.internal.mediation.GNSPrefUtil;

/**
 * Owns one VideoView plus overlay controls. The main-looper handler, the polling thread and the
 * downloader callbacks all read and write the same position, status and tracking-flag fields.
 */
public class GNSVastVideoPlayerView extends FrameLayout {
    private static final String TAG = "GNSVastVideoPlayerView";
    /**
     * Passed to the GNSInViewCheck constructor in trackingRequestExecute; the other constructions
     * in this class pass the literal 1 in the same position.
     */
    private static final int INVIEW_IMP_OCCURRENCE_SECONDS = 1;
    /**
     * Boxed flag handed to every GNSInViewCheck built here.
     */
    private static final Boolean IS_VIDEO = true;
    private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MP = ViewGroup.LayoutParams.MATCH_PARENT;

    /**
     * Set to PLAY by the in-view listener when the view becomes visible, and to PAUSE when it
     * leaves. startVideo refuses to start unless it is PLAY, and isPlaying reports it.
     */
    private enum StatusPlayInView {
        PLAY,
        PAUSE
    }

    /**
     * Starts as PAUSE, so a prepared video waits for the first in-view callback before it plays.
     */
    private StatusPlayInView statusPlayInView = StatusPlayInView.PAUSE;

    private enum StatusPlayButton {
        PLAY,
        PAUSE
    }
    /**
     * Written by the play and pause button click listeners.
     */
    private StatusPlayButton statusPlayButton = StatusPlayButton.PLAY;

    /**
     * The activity is used only by performClickingOnView to launch the click-through intent.
     * Without it, a click logs an error but the click tracking is still sent.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }
    /**
     * Lifecycle of one load. BEFOREPLAY is set by initLoad and execReplay, PLAYING by
     * preparedVideoPlayer, SUSPENDED by pause, close and remove, and FINISHED by completion or a
     * player error. loadUrl, loadXml and show all refuse to run while the status is PLAYING or
     * SUSPENDED.
     */
    public enum StatusPlay {
        BEFOREPLAY, PLAYING, SUSPENDED, FINISHED
    }

    private final GNAdLogger log;
    private VideoView videoView = null;
    private MediaPlayer mediaPlayer;
    /**
     * Main-thread handler. It carries UI work posted from the polling thread and the downloader
     * callbacks, plus the delayed retries of runnablePreparedVideoPlayer.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The polling thread loops only while statusPlay is PLAYING. createTrackThread will not start
     * a second one while this one is alive.
     */
    private Thread videoThread;

    private StatusPlay statusPlay = StatusPlay.BEFOREPLAY;

    /**
     * Playhead in milliseconds. The polling thread and pauseVideoPlayer update it, and startVideo
     * seeks back to it when it is non-zero.
     */
    private int currentPositionMs;
    private int videoDurationMs;
    /**
     * Double copy of the duration, so the percent computation in trackEvent divides in floating
     * point. It is set in preparedVideoPlayer before the polling thread is created.
     */
    private double videoLength;

    private GNSVastRequest mVastRequest;
    private GNSVastXmlParser vastXml;
    /**
     * One-shot tracking flags, all cleared by initLoad. execReplay clears only
     * endcardRequestedFlag, so impression, start, quartile, complete and creativeView fire once
     * per load, not once per loop.
     */
    private boolean impTracked = false;
    private boolean startTracked = false;
    private boolean firstQuartileTracked = false;
    private boolean midpointTracked = false;
    private boolean thirdQuartileTracked = false;
    private boolean finishTracked = false;
    private boolean endcardRequestedFlag = false;
    private boolean creativeViewTracked = false;
    /**
     * Set when the player is first prepared; performClickingOnView ignores touches until then.
     */
    private boolean bFinishLoad = false;
    /**
     * Keeps onVideoReceiveSetting from notifying the listener twice for one load, for example when
     * a cache hit and a download callback both arrive. initLoad clears it.
     */
    private boolean receiveSetting = false;

    private ProgressBar customSeekbar;
    private ProgressBar loadingbar;
    private LinearLayout playtimeLayout;
    private TextView playTimeText;
    private TextView txtDuration;
    private Button playButton;
    private Button pauseButton;
    private ImageButton muteButton;
    private ImageButton replayButton;
    private ImageButton closeButton;
    private ImageView bgImageView;
    private WebView bgWebView;

    private Context mContext;
    private Activity mActivity;

    /**
     * Defaults to muted, so volumeSetting applies volume 0 on both channels when the player is
     * prepared.
     */
    private boolean muted = true;
    /**
     * Set by onVideoReceiveSetting and cleared by executeShow. show requires it, so each load
     * allows one show; a second show after the video ends fails with ERR_AD_SHOW_CANNOT until a
     * new load.
     */
    private boolean adLoaded = false;
    /**
     * Read at completion: when true, the video restarts through execReplay instead of revealing
     * the end card.
     */
    private boolean autoLoop = false;
    private boolean visibilityPlayButton = false;
    private boolean visibilityMuteButton = true;
    private boolean visibilityProgressbar = true;
    private boolean visibilityCurrentTimeLabel = false;
    private boolean visibilityReplayButton = true;
    private boolean visibilityCloseButton = false;

    /**
     * Progress trackings are read from the parser each time a polling thread is created. Each
     * entry's execed flag marks it as already sent, so an offset fires once.
     */
    private List<GNSVastXmlParser.Tracking> trackingProgressMsecs;
    private List<GNSVastXmlParser.Tracking> trackingProgressPercents;

    /**
     * Filled from the VAST values on load success, then replaced by the cached file's real
     * metadata in updMediaFileWidthHeight when that is readable.
     */
    private int mediaFileHeight = 0;
    private int mediaFileWidth = 0;

    private GNSVastVideoPlayerListener mListener;
    private GNSInViewCheck inViewCheck;
    /**
     * Percentage passed to each GNSInViewCheck constructor. inOutViewProportionSet overwrites it
     * with the VAST in-view ratio times 100, for example 0.5 becomes 50, which affects only checks
     * built afterwards.
     */
    private int inview_minsize_proportion = 50; // inview percentage
    private int outview_minsize_proportion = 50; // outview percentage
    /**
     * Retry budget for runnablePreparedVideoPlayer. With a maximum of 30, a player that keeps
     * throwing gets 31 attempts spaced 100 ms apart, about 3 s, before the retries stop.
     */
    private int runPreparedVideoPlayerErrorCount = 0;
    private final int runPreparedVideoPlayerErrorMaxCount = 30;

    /**
     * The cache service is initialized here because load, show and replay all query the disk cache
     * by media URL.
     */
    public GNSVastVideoPlayerView(final Context context) {
        super(context);
        mContext = context;
        log = GNAdLogger.getInstance();
        GNSCacheService.initialize(mContext);
    }

    /**
     * set setting finish and invoke Real VideoPlayerView's onVideoReceiveSetting
     */
    private void onVideoReceiveSetting() {
        // Without a listener nothing is recorded: adLoaded stays false and show refuses.
        // setListener must therefore be called before the media finishes loading.
        if (mListener != null && !receiveSetting) {
            log.i(TAG, "Video load setting is complete.");
            this.adLoaded = true;
            this.receiveSetting = true;
            // Runs before the listener callback, so the listener can already read the real video
            // size through getMediaFileWidth and getMediaFileHeight.
            updMediaFileWidthHeight();
            mListener.onVideoReceiveSetting();
        }
    }

    /**
     * update width and height from the cached media file
     */
    private void updMediaFileWidthHeight() {
        log.debug_i(TAG, "updMediaFileWidthHeight");
        String mediaFileUrl;
        try {
            // vastXml is non-null here, because the only path in is onVideoReceiveSetting, reached
            // after a successful VAST load.
            mediaFileUrl = vastXml.getMediaFileUrl();
            // Only a cached file can be inspected. A streamed video keeps the size declared in the
            // VAST.
            if (GNSCacheService.containsKeyDiskCache(mediaFileUrl)) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(GNSCacheService.getFilePathDiskCache(mediaFileUrl));
                // Integer.valueOf throws NumberFormatException if the metadata is missing; the
                // size from the VAST is then kept.
                int videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                retriever.release();
                // A zero or negative size keeps the VAST value. For example, VAST 640x360 with
                // file metadata 1280x720 yields getters returning 1280 and 720.
                if (videoWidth > 0) {
                    mediaFileWidth = videoWidth;
                    log.debug_i(TAG, "MediaFile upd width=" + videoWidth);
                }
                if (videoHeight > 0) {
                    mediaFileHeight = videoHeight;
                    log.debug_i(TAG, "MediaFile upd height=" + videoHeight);
                }
            }
        } catch (IOException | NumberFormatException e) {
            log.debug_e(TAG, "updMediaFileWidthHeight exception: " + e.getMessage());
        }
    }

    /**
     * An exact string match against the URL set stored in preferences. A null or empty URL, or no
     * stored set, counts as not blacklisted.
     */
    private boolean isMediaUrlBlacklisted(String mediaURL) {
        Set<String> mediaURLBlackList = GNSPrefUtil.getMediaURLBlackList(getContext());
        if (mediaURLBlackList != null && !TextUtils.isEmpty(mediaURL)) {
            for (String value : mediaURLBlackList) {
                if (mediaURL.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Central failure path for load, download, tracking and show errors. It sends VAST error
     * tracking first, then tells the listener.
     */
    private void onVideoFailWithError(GNSException e) {
        log.debug_e(TAG, "onVideoFailWithError Err:" + e.getCode() + " " + e.getMessage());
        // Errors with code ERR_VAST_TRACKING_REQUEST stop here: no error tracking is sent and the
        // listener is not told.
        if (e.getCode() == GNSException.ERR_VAST_TRACKING_REQUEST) {
            return;
        }
        // vastXml can be present even after a failed load, because onLoadFailed copies whatever
        // the request parsed, so its error trackers can still be reached.
        if (vastXml != null) {
            // error tracking
            List<String> errorTrackingList = vastXml.getErrorTrackerUrls();
            log.debug_e(TAG, "onVideoFailWithError tracking-event " + errorTrackingList.size() + " error tracking requests. gnsErrorCode=" + e.getCode());
            if (errorTrackingList.size() > 0) {
                // The error URLs get the error code substituted into their macro before sending;
                // see trackingRequestExecuteWithErrorCode.
                trackingRequestExecuteWithErrorCode(e.getCode(), errorTrackingList.toArray(new String[errorTrackingList.size()]));
            }
        } else {
            log.debug_e(TAG, "onVideoFailWithError tracking-event vastXml is null");
        }
        if (mListener != null) {
            mListener.onVideoFailWithError(e);
        }
    }

    /**
     * Before preparation mediaPlayer is null and this does nothing. The muted flag is still
     * applied later from preparedVideoPlayer.
     */
    private void volumeSetting() {
        if (mediaPlayer != null) {
            try {
                // An IllegalStateException thrown when the player is in a state that rejects
                // setVolume is logged and ignored.
                mediaPlayer.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
            } catch (IllegalStateException e) {
                // ignore
                log.debug_e(TAG, "setVolume Err: " + e.getMessage());
            }
        }
    }

    private void videoViewSetMediaUrl() {
        GNSMediaDownloader mediaDownloader = new GNSMediaDownloader(mContext);
        String mediaFileUrl = vastXml.getMediaFileUrl();
        log.debug_i(TAG, "vast xml MediaFilePath = " + mediaFileUrl);
        // A cached media file plays from its local path; otherwise the VideoView streams the
        // remote URL, which is what happens when the download left no cache entry.
        if (GNSCacheService.containsKeyDiskCache(mediaFileUrl)) {
            String filePathDiskCache = GNSCacheService.getFilePathDiskCache(mediaFileUrl);
            log.debug_i(TAG, "containsKeyDiskCache ok filePathDiskCache=" + filePathDiskCache);
            File file = new File(filePathDiskCache);
            long mediafileSize = file.length();
            log.debug_i(TAG, " filecache size=" + mediafileSize + "bytes");
            videoView.setVideoPath(filePathDiskCache);
        } else {
            log.debug_e(TAG, "MediaFile was not cached.");
            videoView.setVideoURI(Uri.parse(mediaFileUrl));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void videoViewSetVastXml() {
        log.debug_i(TAG, "videoViewSetVastXml");
        // Touch on the player opens the click-through URL
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    log.debug_i(TAG, "onTouch: ACTION_UP");
                }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        log.debug_i(TAG, "onTouch: ACTION_DOWN");
                        break;
                    case MotionEvent.ACTION_UP:
                        log.debug_i(TAG, "onTouch: ACTION_UP");
                        log.debug_i(TAG, "onTouch: Link URL");
                        // This is a no-op until the player has been prepared once (bFinishLoad).
                        performClickingOnView();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        log.debug_i(TAG, "onTouch: ACTION_MOVE");
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        log.debug_i(TAG, "onTouch: ACTION_CANCEL");
                        break;
                }
                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                log.debug_i(TAG, "onCompletion");
                loadingbar.setVisibility(View.GONE);
                // FINISHED is set first, so the polling loop ends on its next pass and the mute
                // and replay refreshes below see the finished state.
                changePlayStatus(StatusPlay.FINISHED);
                // The position is forced to the full duration so the bar ends full; a 30,000 ms
                // video shows 0:30 in the time label.
                currentPositionMs = videoDurationMs;
                refreshProgress();
                // Sent once per load, so loops under autoLoop do not resend complete.
                if (!finishTracked) {
                    finishTracked = true;
                    // complete tracking
                    List<String> finishTrackingList = vastXml.getTrackingByType(6);
                    log.debug_i(TAG, "tracking-event " + finishTrackingList.size() + " event_complete tracking requests.");
                    if (finishTrackingList.size() > 0) {
                        trackingRequestExecute("complete", finishTrackingList.toArray(new String[finishTrackingList.size()]));
                    }
                }
                // current time label update
                updateCurTime(getDurationText(currentPositionMs / 1000));
                // The in-view check is stopped so it cannot restart a finished video; execReplay
                // starts a new one.
                stopGNSInViewCheck();
                log.debug_i(TAG, "autoLoop=" + autoLoop);
                // With autoLoop, execReplay has already set BEFOREPLAY by the time the visibility
                // refreshes below run, so the mute button stays and the replay button stays
                // hidden.
                if (autoLoop) {
                    execReplay();
                } else {
                    // Show the end card if the video is completed.
                    String endCardResourceUrl = vastXml.getEndCardResourceUrl();
                    // An HTML end card wins when a resource URL exists; otherwise the image view,
                    // filled by downloadEndCardStillImageFile, is shown.
                    if (!TextUtils.isEmpty(endCardResourceUrl)) {
                        log.debug_i(TAG, "BgWebView Visible.");
                        bgWebView.setVisibility(View.VISIBLE);
                    } else {
                        // image
                        log.debug_i(TAG, "BgImageView Visible.");
                        bgImageView.setVisibility(View.VISIBLE);
                    }
                    // INVISIBLE keeps the VideoView's place in the layout while the end card
                    // covers the area.
                    videoView.setVisibility(View.INVISIBLE);
                }
                refreshVisibilityMuteButton();
                refreshVisibilityReplayButton();
                if (mListener != null) {
                    mListener.onVideoPlayComplete();
                    log.i(TAG, "Video playback is completed.");
                }
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                log.debug_i(TAG, "onPrepared");
                // The MediaPlayer is kept so volumeSetting, replay and remove can reach it.
                mediaPlayer = mp;
                preparedVideoPlayer();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                log.debug_e(TAG, "onError");
                if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    // A server-died error stops playback so the VideoView releases its player.
                    videoView.stopPlayback();
                }
                // Play has ended: the tracking loop stops and a new load or show is accepted.
                changePlayStatus(StatusPlay.FINISHED);
                // The listener is told directly rather than through onVideoFailWithError, so no
                // VAST error tracking is sent for playback errors.
                if (mListener != null) {
                    mListener.onVideoFailWithError(new GNSException("error", what));
                }
                // error occurred add MediaUrl to blackList
                GNSPrefUtil.addMediaURLToBlackList(getContext(), vastXml.getMediaFileUrl());
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
    }

    /**
     * Reached from onPrepared, and after a 100 ms delay from replay and resume through
     * runnablePreparedVideoPlayer. It applies duration, volume and control visibility, then starts
     * playback and the polling thread unless the video has already finished.
     */
    private void preparedVideoPlayer() {
        log.debug_i(TAG, "preparedVideoPlayer call");
        // Null before the first onPrepared, and again after remove or the uncached replay path
        // releases the player.
        if (mediaPlayer == null) {
            log.debug_e(TAG, "preparedVideoPlayer mediaPlayer not found");
            return;
        }
        // getDuration throws IllegalStateException when the player is not ready;
        // runnablePreparedVideoPlayer catches that and retries.
        videoDurationMs = mediaPlayer.getDuration();
        videoLength = (double) videoDurationMs;
        if (visibilityProgressbar && customSeekbar != null) {
            customSeekbar.setMax(videoDurationMs);
        }
        loadingbar.setVisibility(View.GONE);
        volumeSetting();
        bFinishLoad = true;
        // For example, 125,000 ms becomes 125 s and is shown as 2:05.
        txtDuration.setText(getDurationText(videoDurationMs / 1000));
        refreshVisibilityMuteButton();
        refreshVisibilityReplayButton();
        refreshVisibilityCloseButton();
        // A finished or failed video is not restarted by a late call; the status then stays
        // FINISHED.
        if (statusPlay != StatusPlay.FINISHED) {
            changePlayStatus(StatusPlay.PLAYING);
            createTrackThread();
            // startVideo still returns early unless the view is in view. Otherwise the in-view
            // listener starts the video once the view becomes visible, because the status is now
            // PLAYING.
            startVideo();
        }
    }

    /**
     * Delayed form of preparedVideoPlayer used after replay and resume, when the player may not
     * yet accept getDuration. It reposts itself every 100 ms until the call succeeds or the retry
     * budget runs out.
     */
    private final Runnable runnablePreparedVideoPlayer = new Runnable() {
        @Override
        public void run() {
            try {
                preparedVideoPlayer();
                // Success resets the counter for the next replay or resume.
                runPreparedVideoPlayerErrorCount = 0;
                return;
            } catch (IllegalStateException e) {
                runPreparedVideoPlayerErrorCount++;
                log.debug_i(TAG, "runPreparedVideoPlayerErrorCount = " + runPreparedVideoPlayerErrorCount + "/" + runPreparedVideoPlayerErrorMaxCount);
                if (runPreparedVideoPlayerErrorCount <= runPreparedVideoPlayerErrorMaxCount) {
                    mHandler.postDelayed(runnablePreparedVideoPlayer, 100);
                } else {
                    log.debug_e(TAG, "run PreparedVideoPlayer error");
                    log.debug_e(TAG, e.getMessage());
                }
            }
        }
    };

    /**
     * Builds every control but attaches none except the dummy text layout; the rest are added by
     * addUiView on the first in-view callback. vastXml must be set, because the end-card views
     * read it.
     */
    private void createUiView() {
        log.debug_i(TAG, "createUiView call");
        // set background color.
        setBackgroundColor(Color.WHITE);
        createUiVideoView();
        createUiProgressbar();
        createUiLoadingBar();
        createUiPlayButton();
        createUiPauseButton();
        createUiMuteButton();
        createUiReplayButton();
        createUiCloseButton();
        createUiPlaytimeLabel();
        createUiBgImageView();
        createUiBgWebView();
        addUiDummyText();
    }

    /**
     * Attaches each control that has no parent yet, so repeated in-view callbacks never add a view
     * twice. Add order is stacking order in this FrameLayout: the video at the bottom, then the
     * end card, progress bar, loading bar, buttons, and the time label on top.
     */
    private void addUiView() {
        if (videoView != null && videoView.getParent() == null) {
            addUiVideoView();
        }
        if (bgImageView.getParent() == null) {
            addUiBgImageView();
        }
        if (bgWebView.getParent() == null) {
            addUiBgWebView();
        }
        if (customSeekbar.getParent() == null) {
            addUiProgressbar();
        }
        if (loadingbar.getParent() == null) {
            addUiLoadingBar();
        }
        if (playButton.getParent() == null) {
            addUiPlayButton();
        }
        if (pauseButton.getParent() == null) {
            addUiPauseButton();
        }
        if (muteButton.getParent() == null) {
            addUiMuteButton();
        }
        if (replayButton.getParent() == null) {
            addUiReplayButton();
        }
        if (closeButton.getParent() == null) {
            addUiCloseButton();
        }
        if (playtimeLayout.getParent() == null) {
            addUiPlaytimeLabel();
        }
    }

    /**
     * Adds an empty TextView anchored bottom-right in a full-size RelativeLayout. It runs from
     * createUiView, so it becomes the first child, under every control added later.
     */
    private void addUiDummyText() {
        try {
            RelativeLayout rlayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams rLP1 = new RelativeLayout.LayoutParams(MP, MP);
            rlayout.setLayoutParams(rLP1);
            TextView dummyText = new TextView(mContext);
            RelativeLayout.LayoutParams rLP2 = new RelativeLayout.LayoutParams(WC, WC);
            rLP2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rLP2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlayout.addView(dummyText, rLP2);
            addView(rlayout);
        } catch (IllegalStateException e) {
            log.debug_e(TAG, "IllegalStateException addUiDummyText " + e.getMessage());
        }
    }

    /**
     * Hidden until executeShow or resumeVideoPlayer shows it. It is hidden again on prepare, on
     * completion, or when polling first sees the position advance.
     */
    private void createUiLoadingBar() {
        log.debug_i(TAG, "createUiLoadingBar");
        loadingbar = new ProgressBar(mContext);
        loadingbar.setVisibility(View.GONE);
    }

    private void addUiLoadingBar() {
        try {
            log.debug_i(TAG, "addUiLoadingBar");
            FrameLayout.LayoutParams lpLinear = new FrameLayout.LayoutParams(WC, WC);
            lpLinear.gravity = Gravity.CENTER;
            addView(loadingbar, lpLinear);
        } catch (IllegalStateException e) {
            log.debug_e(TAG, "IllegalStateException addUiLoadingBar " + e.getMessage());
        }
    }

    /**
     * Starts invisible; a click only restarts the in-view check, which resumes playback through
     * the in-view listener when the view is visible.
     */
    private void createUiPlayButton() {
        // Play button
        playButton = new Button(mContext);
        playButton.setBackgroundColor(Color.TRANSPARENT);
        playButton.setText(">");
        playButton.setTextColor(Color.WHITE);
        // button ON/OFF
        playButton.setVisibility(View.INVISIBLE);
        // Define Button Listener
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                statusPlayButton = StatusPlayButton.PLAY;
                startGNSInViewCheck();
            }
        });
    }

    private void addUiPlayButton() {
        try {
            RelativeLayout rlayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams rLP1 = new RelativeLayout.LayoutParams(MP, MP);
            rlayout.setLayoutParams(rLP1);
            RelativeLayout.LayoutParams rLP2 = new RelativeLayout.LayoutParams(WC, WC);
            rLP2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rLP2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlayout.addView(playButton, rLP2);
            addView(rlayout);
        } catch (IllegalStateException e) {
            log.debug_e(TAG, "IllegalStateException addUiPlayButton " + e.getMessage());
        }
    }

    /**
     * Starts invisible; a click stops the in-view check but does not pause the VideoView itself.
     */
    private void createUiPauseButton() {
        // pause button
        pauseButton = new Button(mContext);
        pauseButton.setBackgroundColor(Color.TRANSPARENT);
        pauseButton.setText("||");
        pauseButton.setTextColor(Color.WHITE);
        // button ON/OFF
        pauseButton.setVisibility(View.INVISIBLE);
        // Define Button Listener
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                statusPlayButton = StatusPlayButton.PAUSE;
                stopGNSInViewCheck();
            }
        });
    }

    private void addUiPauseButton() {
        try {
            RelativeLayout rlayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams rLP1 = new RelativeLayout.LayoutParams(MP, MP);
            rlayout.setLayoutParams(rLP1);
            RelativeLayout.LayoutParams rLP2 = new RelativeLayout.LayoutParams(WC, WC);
            rLP2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rLP2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlayout.addView(pauseButton, rLP2);
            addView(rlayout);
        } catch (IllegalStateException e) {
            log.debug_e(TAG, "IllegalStateException addUiPauseButton " + e.getMessage());
        }
    }

    private void createUiMuteButton() {
        muteButton = new ImageButton(mContext);
        muteButton.setBackgroundColor(Color.TRANSPARENT);
        muteButton.setVisibility(View.INVISIBLE);
        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the flag, applies it to the player if one exists, and swaps the mute or
                // unmute icon.
                muted = !muted;
                volumeSetting();
                refreshVisibilityMuteButton();
            }
        });
        // The gray multiply filter darkens the icon bitmap.
        muteButton.setColorFilter(Color.parseColor("#ABABAB"), PorterDuff.Mode.MULTIPLY);
        muteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    private void addUiMuteButton() {
        try {
            RelativeLayout rlayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams rLP1 = new RelativeLayout.LayoutParams(MP, MP);
            rlayout.setLayoutParams(rLP1);
            // A 50 dp square in the bottom-right corner, shared with the play, pause and replay
            // buttons; later additions draw above earlier ones.
            RelativeLayout.LayoutParams rLP2 = new RelativeLayout.LayoutParams(GNUtil.convertDpToPxInt(50,getContext()),GNUtil.convertDpToPxInt(50,getContext()));
            rLP2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rLP2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlayout.addView(muteButton, rLP2);
            addView(rlayout);
        } catch (IllegalStateException e) {
            log.debug_e(TAG, "IllegalStateException addUiMuteButton " + e.getMessage());
        }
    }

    private void createUiReplayButton() {
        replayButton = new ImageButton(mContext);
        replayButton.setBackgroundColor(Color.TRANSPARENT);
        replayButton.setImageBitmap(GNSVideoPlayerIcon.getBitmapReplay());
        replayButton.setVisibility(View.INVISIBLE);
        replayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug_i(TAG, "replay statusPlay=" + statusPlay);
                // The replay button acts only after completion; taps in other states just log.
                if (statusPlay == StatusPlay.FINISHED) {
                    execReplay();
                }
            }
        });
    }

    private void addUiReplayButton() {
        try {
            RelativeLayout rlayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams rLP1 = new RelativeLayout.LayoutParams(MP, MP);
            rlayout.setLayoutParams(rLP1);
            RelativeLayout.LayoutParams rLP2 = new RelativeLayout.LayoutParams(WC, WC);
            rLP2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rLP2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlayout.addView(replayButton, rLP2);
            addView(rlayout);
        } catch (IllegalStateException e) {
            log.debug_e(TAG, "IllegalStateException addUiReplayButton " + e.getMessage());
        }
    }

    private void createUiCloseButton() {
        closeButton = new ImageButton(mContext);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setImageBitmap(GNSVideoPlayerIcon.getBitmapClose());
        // Hidden until setVisibilityCloseButton(true) and the prepare step make it visible.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                videoView.pause();
                changePlayStatus(StatusPlay.SUSPENDED);
                if (videoThread != null && videoThread.isAlive()) {
                    try {
                        // The polling thread sleeps 250 ms per pass, so this wait can return
                        // before the thread exits; the loop still ends on its next status check.
                        videoThread.join(100);
                    } catch (InterruptedException e) {
                        log.debug_e(TAG, "onClick CloseButton InterruptedException Error");
                    }
                }
                // invoke GNS InView unregister all
                stopGNSInViewCheck();
                mListener.onVideoPlayClose();
            }
        });
    }

    private void addUiCloseButton() {
        try {
            RelativeLayout rlayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams rLP1 = new RelativeLayout.LayoutParams(MP, MP);
            rlayout.setLayoutParams(rLP1);
            RelativeLayout.LayoutParams rLP2 = new RelativeLayout.LayoutParams(WC, WC);
            rLP2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rLP2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlayout.addView(closeButton, rLP2);
            addView(rlayout);
        } catch (IllegalStateException e) {
            log.debug_e(TAG, "IllegalStateException addUiCloseButton " + e.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    private void createUiProgressbar() {
        // Determinate horizontal bar. Its maximum becomes the duration in milliseconds at prepare,
        // and refreshProgress sets its progress to the playhead in milliseconds.
        customSeekbar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        customSeekbar.setIndeterminate(false);
        customSeekbar.setMinimumHeight(1);
        customSeekbar.setVisibility(View.INVISIBLE);
    }

    private void addUiProgressbar() {
        try {
            // Full width, 5 px high, pinned to the bottom edge.
            FrameLayout.LayoutParams lpLinear = new FrameLayout.LayoutParams(MP, 5);
            lpLinear.gravity = Gravity.BOTTOM;
            addView(customSeekbar, lpLinear);
        } catch (IllegalStateException e) {
            log.debug_e(TAG, "IllegalStateException addUiProgressbar " + e.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    private void createUiPlaytimeLabel() {
        playtimeLayout = new LinearLayout(mContext);
        // Half-transparent dark backing behind the current time, slash and duration texts.
        playtimeLayout.setBackgroundColor(Color.argb(0x80, 0x10, 0x10, 0x10));
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(WC, WC);
        linearParams.setMargins(5, 2, 5, 2);
        playTimeText = new TextView(mContext);
        playTimeText.setTextColor(Color.WHITE);
        playTimeText.setText("0:00");
        playtimeLayout.addView(playTimeText, linearParams);
        TextView slashText = new TextView(mContext);
        slashText.setTextColor(Color.WHITE);
        slashText.setText("/");
        playtimeLayout.addView(slashText, linearParams);
        txtDuration = new TextView(mContext);
        txtDuration.setTextColor(Color.WHITE);
        txtDuration.setText("0:00");
        playtimeLayout.addView(txtDuration, linearParams);
        playtimeLayout.setVisibility(View.INVISIBLE);
        // Right after initLoad both fields are 0, so both labels read 0:00 until prepare and
        // polling update them.
        updateCurTime(getDurationText(currentPositionMs / 1000));
        txtDuration.setText(getDurationText(videoDurationMs / 1000));
    }

    private void addUiPlaytimeLabel() {
        try {
            RelativeLayout rlayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams rLP1 = new RelativeLayout.LayoutParams(MP, MP);
            rlayout.setLayoutParams(rLP1);
            RelativeLayout.LayoutParams rLP2 = new RelativeLayout.LayoutParams(WC, WC);
            rLP2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rLP2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rLP2.setMargins(0, 0, 0, 5);
            rlayout.addView(playtimeLayout, rLP2);
            addView(rlayout);
        } catch (IllegalStateException e) {
            log.debug_e(TAG, "IllegalStateException addUiPlaytimeLabel " + e.getMessage());
        }
    }

    private void createUiBgImageView() {
        bgImageView = new ImageView(mContext);
        bgImageView.setVisibility(View.INVISIBLE);
        // vastXml must be non-null here; the end-card URL is only logged, and the image is filled
        // later by the download task.
        String endCardUrl = vastXml.getEndCardUrl();
        log.debug_i(TAG, "createUiBgImageView endCardUrl=" + endCardUrl);
    }

    private void createUiBgWebView() {
        bgWebView = new WebView(mContext);
        bgWebView.setVisibility(View.INVISIBLE);
        log.debug_i(TAG, "createUiBgWebView endCardResourceUrl=" + vastXml.getEndCardUrl());
    }

    private void addUiBgImageView() {
        try {
            RelativeLayout rlayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams rLP1 = new RelativeLayout.LayoutParams(MP, MP);
            rlayout.setLayoutParams(rLP1);
            // Full size and centered, so the end card covers the whole player.
            RelativeLayout.LayoutParams rLP2 = new RelativeLayout.LayoutParams(MP, MP);
            rLP2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rLP2.addRule(RelativeLayout.CENTER_VERTICAL);
            rlayout.addView(bgImageView, rLP2);
            addView(rlayout);
        } catch (IllegalStateException e) {
            log.debug_e(TAG, "IllegalStateException addUiBgImage " + e.getMessage());
        }
    }

    private void addUiBgWebView() {
        try {
            RelativeLayout rlayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams rLP1 = new RelativeLayout.LayoutParams(MP, MP);
            rlayout.setLayoutParams(rLP1);
            RelativeLayout.LayoutParams rLP2 = new RelativeLayout.LayoutParams(MP, MP);
            rLP2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rLP2.addRule(RelativeLayout.CENTER_VERTICAL);
            rlayout.addView(bgWebView, rLP2);
            addView(rlayout);
        } catch (IllegalStateException e) {
            log.debug_e(TAG, "IllegalStateException addUiBgWeb " + e.getMessage());
        }
    }

    private void createUiVideoView() {
        videoView = new VideoView(mContext);
        // On API 26 and later, AUDIOFOCUS_NONE keeps the VideoView from requesting audio focus, so
        // starting the ad does not interrupt other audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        }
        videoView.setVisibility(View.VISIBLE);
        videoViewSetVastXml();
    }

    private void addUiVideoView() {
        try {
            FrameLayout.LayoutParams lpLinear = new FrameLayout.LayoutParams(MP, MP);
            lpLinear.gravity = Gravity.CENTER;
            addView(videoView, lpLinear);
        } catch (IllegalStateException e) {
            log.debug_e(TAG, "IllegalStateException addUiVideoView " + e.getMessage());
        }
    }

    /**
     * Posts to the main thread because the polling thread reaches this through refreshProgress.
     */
    private void updateCurTime(final String curTime) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    playTimeText.setText(curTime);
                }
            });
        }
    }

    /**
     * Whole seconds to m:ss with no hour field: 125 gives 2:05 and 3,725 gives 62:05.
     */
    private String getDurationText(int duration) {
        int min = duration / 60;
        int sec = duration - min * 60;
        return String.format("%d:%02d", min, sec);
    }

    private void refreshProgress() {
        if (visibilityProgressbar && customSeekbar != null) {
            customSeekbar.setProgress(currentPositionMs);
        }
        updateCurTime(getDurationText(currentPositionMs / 1000));
    }

    /**
     * Restarts from zero without a new load. A cached file is rewound and re-prepared after 100
     * ms; without a cache entry the views and player are torn down and rebuilt through
     * executeShow, which streams the file.
     */
    private void execReplay() {
        log.debug_i(TAG, "exec replay");
        currentPositionMs = 0;
        // Only the end-card flag is cleared, so the end card is fetched again while the other
        // one-shot tracking stays sent.
        endcardRequestedFlag = false;
        changePlayStatus(StatusPlay.BEFOREPLAY);
        // restart the in-view check
        stopGNSInViewCheck();
        // A fresh check is created so visibility is measured again; its callbacks resume playback
        // once the view is in view.
        startGNSInViewCheck();
        inOutViewProportionSet();
        String mediaFileUrl = vastXml.getMediaFileUrl();
        if (bgImageView != null) {
            bgImageView.setVisibility(View.INVISIBLE);
        }
        if (bgWebView != null) {
            bgWebView.setVisibility(View.INVISIBLE);
        }
        if (GNSCacheService.containsKeyDiskCache(mediaFileUrl)) {
            videoView.setVisibility(View.VISIBLE);
            // Seeks to 0, because currentPositionMs was just reset.
            videoView.seekTo(currentPositionMs);
            refreshProgress();
            mHandler.postDelayed(runnablePreparedVideoPlayer,100);
        } else {
            log.debug_i(TAG,"Because there is no cache, reexecute the execShow method.");
            // The full teardown means executeShow's createUiView builds every control again, since
            // the status is BEFOREPLAY.
            removeAllView(this);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            executeShow();
        }
    }

    /**
     * Starts the polling thread only while PLAYING and only if no polling thread is alive, so
     * repeated prepare calls do not start parallel pollers.
     */
    private void createTrackThread() {
        log.debug_i(TAG, "createTrackThread call");
        if (statusPlay == StatusPlay.PLAYING && (videoThread == null || !videoThread.isAlive())) {
            log.debug_i(TAG, "create video thread");
            trackingProgressMsecs = vastXml.getTrackingProgressMsecs();
            trackingProgressPercents = vastXml.getTrackingProgressPercents();
            videoThread = new Thread(new Runnable() {

                private void trackEvent() {
                    // For example, 7,500 ms of a 30,000 ms video gives 25.0, which fires
                    // firstQuartile below.
                    double percentPlayed = currentPositionMs / videoLength * 100.0; // Compute how far through the video we are.
                    log.debug_i(TAG, "percentPlayed=" + Double.toString(percentPlayed));
                    // Start fires on the first sample with a positive position; type 2 is sent
                    // under the name start.
                    if (currentPositionMs > 0) {
                        if (!startTracked) {
                            // start tracking
                            List<String> startTrackingList = vastXml.getTrackingByType(2);
                            log.debug_i(TAG, "tracking-event " + startTrackingList.size() + " start tracking requests. currentPositionMs=" + currentPositionMs);
                            if (startTrackingList.size() > 0) {
                                trackingRequestExecute("start", startTrackingList.toArray(new String[startTrackingList.size()]));
                            }
                            startTracked = true;
                        }
                    }
                    // msec progress tracking range
                    if (trackingProgressMsecs != null && trackingProgressMsecs.size() > 0) {
                        for (Iterator<GNSVastXmlParser.Tracking> iterator = trackingProgressMsecs.iterator(); iterator.hasNext(); ) {
                            GNSVastXmlParser.Tracking tracking = iterator.next();
                            // ignore the tracking if you know that it's already been sent
                            if (tracking == null || tracking.getExeced()) {
                                continue;
                            }
                            // Strictly after the offset: an offset of 5,000 ms fires at the first
                            // sampled position above 5,000.
                            if (currentPositionMs > tracking.getEventOffsetMsec()) {
                                log.debug_i(TAG, "tracking-event " + trackingProgressMsecs.size() + " progress msec tracking requests. offset=" + tracking.getEventOffsetMsec() + " currentPositionMs=" + currentPositionMs);
                                trackingRequestExecute("progress", tracking.getUrl());
                                tracking.setExeced(true);
                            }
                        }
                    }
                    // percent progress tracking range
                    if (trackingProgressPercents != null && trackingProgressPercents.size() > 0) {
                        for (Iterator<GNSVastXmlParser.Tracking> iterator = trackingProgressPercents.iterator(); iterator.hasNext(); ) {
                            GNSVastXmlParser.Tracking tracking = iterator.next();
                            // ignore the tracking if you know that it's already been sent
                            if (tracking == null || tracking.getExeced()) {
                                continue;
                            }
                            // Compared with the percent computed above; an entry of 10 fires at
                            // the first sample past 10.0 percent.
                            if (percentPlayed > tracking.getEventOffsetPercent()) {
                                log.debug_i(TAG, "tracking-event " + trackingProgressPercents.size() + " progress percent tracking requests. offset=" + tracking.getEventOffsetPercent() + "% percentPlayed=" + percentPlayed);
                                trackingRequestExecute("progress", tracking.getUrl());
                                tracking.setExeced(true);
                            }
                        }
                    }
                    // firstQuartile tracking when the creative reaches 25%
                    if (percentPlayed >= 25.0) {
                        if (!firstQuartileTracked) {
                            List<String> firstQuartileTrackingList = vastXml.getTrackingByType(3);
                            firstQuartileTracked = true;
                            log.debug_i(TAG, "tracking-event " + firstQuartileTrackingList.size() + " event_firstQuartile tracking requests. percentPlayed=" + percentPlayed);
                            if (firstQuartileTrackingList.size() > 0) {
                                trackingRequestExecute("firstQuartile", firstQuartileTrackingList.toArray(new String[firstQuartileTrackingList.size()]));
                            }
                        }
                    }
                    // midpoint tracking when the creative reaches 50%
                    if (percentPlayed >= 50.0) {
                        if (!midpointTracked) {
                            List<String> midpointTrackingList = vastXml.getTrackingByType(4);
                            midpointTracked = true;
                            log.debug_i(TAG, "tracking-event " + midpointTrackingList.size() + " event_midpoint tracking requests. percentPlayed=" + percentPlayed);
                            if (midpointTrackingList.size() > 0) {
                                trackingRequestExecute("midpoint", midpointTrackingList.toArray(new String[midpointTrackingList.size()]));
                            }
                        }
                    }
                    // thirdQuartile tracking when the creative reaches 75%
                    if (percentPlayed >= 75.0) {
                        if (!thirdQuartileTracked) {
                            List<String> thirdQuartileTrackingList = vastXml.getTrackingByType(5);
                            thirdQuartileTracked = true;
                            log.debug_i(TAG, "tracking-event " + thirdQuartileTrackingList.size() + " event_thirdQuartile tracking requests. percentPlayed=" + percentPlayed);
                            if (thirdQuartileTrackingList.size() > 0) {
                                trackingRequestExecute("thirdQuartile", thirdQuartileTrackingList.toArray(new String[thirdQuartileTrackingList.size()]));
                            }
                        }
                    }
                }

                @Override
                public synchronized void run() { // Called on the new thread
                    while (statusPlay == StatusPlay.PLAYING) {
                        log.debug_i(TAG, "run currentPositionMs=" + currentPositionMs);
                        if (videoView == null) {
                            log.debug_w(TAG, "videoView is null");
                            return;
                        }
                        if (videoView.isPlaying()) {
                            log.debug_i(TAG, "run videoView.isPlaying() true");
                            // Detects the first frame after start or replay: the stored position
                            // is still 0 while the player reports progress. Controls are refreshed
                            // and onVideoStartPlaying is posted to the main thread, so each replay
                            // notifies the listener again.
                            if (currentPositionMs == 0 && videoView.getCurrentPosition() > 0) {
                                log.debug_i(TAG, "run loadingbar.setVisibility(View.GONE)");
                                loadingbar.setVisibility(View.GONE);
                                mHandler.post(new Runnable() {
                                    public synchronized void run() {
                                        refreshVisibilityMuteButton();
                                        refreshVisibilityProgressbar();
                                        refreshVisibilityCurrentTimeLabel();
                                        refreshVisibilityReplayButton();
                                        if (mListener != null) {
                                            log.i(TAG, "Video playback started.");
                                            mListener.onVideoStartPlaying();
                                        }
                                    }
                                });
                            }
                            currentPositionMs = videoView.getCurrentPosition();
                            log.debug_i(TAG, "run currentPositionMs=" + currentPositionMs);
                            refreshProgress();
                            log.debug_i(TAG, "run currentPositionMs % 1000=" + currentPositionMs % 1000);
                            // Tracking runs only on samples within the first 250 ms of a second,
                            // about once per second at this polling rate. For example 4,130 ms
                            // runs it and 4,380 ms does not; a threshold missed in one second
                            // fires on a later sample.
                            if (currentPositionMs % 1000 < 250) {
                                trackEvent();
                            }
                            // end card request 3 sec before the creative ends.
                            if (currentPositionMs > (videoLength - 3000.0)) {
                                if (!endcardRequestedFlag) {
                                    String endCardResourceUrl = vastXml.getEndCardResourceUrl();
                                    if (!TextUtils.isEmpty(endCardResourceUrl)) {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                requestEndCardHtml();
                                            }
                                        });
                                    } else {
                                        downloadEndCardStillImageFile();
                                    }
                                    endcardRequestedFlag = true;
                                }
                            }
                        } else {
                            log.debug_i(TAG, "run videoView.isPlaying() false");
                        }
                        if (videoView == null) {
                            log.debug_w(TAG, "videoView is null");
                            return;
                        }
                        log.debug_i(TAG, "run videoView width = " + GNUtil.convertPxToDpInt(videoView.getWidth(),mContext) + "dp " + ", height = " + GNUtil.convertPxToDpInt(videoView.getHeight(),mContext) + "dp");
                        try {
                            // An interrupt only logs; the loop keeps polling while the status is
                            // PLAYING.
                            Thread.sleep(250);
                            log.debug_i(TAG, "run thread alive statusPlay=" + statusPlay);
                        } catch (InterruptedException e) {
                            log.debug_e(TAG, "run thread error");
                        }
                    }
                    log.debug_i(TAG, "run video thread exit");
                }
            }, "PrivoniaThread");
            videoThread.start();
            log.debug_i(TAG, "video thread Start");
        }
    }

    /**
     * Assigns and logs only when the status actually changes.
     */
    private void changePlayStatus(StatusPlay status) {
        if (status != statusPlay) {
            log.debug_i(TAG, "change StatusPlay:" + statusPlay + " => " + status);
            statusPlay = status;
        }
    }

    // show/hide
    private void refreshVisibilityMuteButton() {
        // Visible only when enabled and the video has not finished; the icon follows the muted
        // flag.
        if (visibilityMuteButton && statusPlay != StatusPlay.FINISHED) {
            if (muteButton != null) {
                muteButton.setVisibility(View.VISIBLE);
                if (muted) {
                    muteButton.setImageBitmap(GNSVideoPlayerIcon.getBitmapMute());
                } else {
                    muteButton.setImageBitmap(GNSVideoPlayerIcon.getBitmapUnmute());
                }
            }
        } else {
            if (muteButton != null) {
                muteButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void refreshVisibilityProgressbar() {
        if (visibilityProgressbar) {
            if (customSeekbar != null) {
                customSeekbar.setVisibility(View.VISIBLE);
            }
        } else {
            if (customSeekbar != null) {
                customSeekbar.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void refreshVisibilityCurrentTimeLabel() {
        if (visibilityCurrentTimeLabel) {
            if (playtimeLayout != null) {
                playtimeLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (playtimeLayout != null) {
                playtimeLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void refreshVisibilityReplayButton() {
        // Shown only when enabled and the status is FINISHED.
        if (visibilityReplayButton && statusPlay == StatusPlay.FINISHED) {
            if (replayButton != null) {
                replayButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (replayButton != null) {
                replayButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void refreshVisibilityCloseButton() {
        if (visibilityCloseButton) {
            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (closeButton != null) {
                closeButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Starts playback only while the view is in view and the player is not already playing. It
     * seeks back to a saved pause position and sends impression and creativeView tracking once per
     * load, when playback first starts.
     */
    private synchronized void startVideo() {
        if (statusPlayInView != StatusPlayInView.PLAY) {
            return;
        }
        if (videoView != null && !videoView.isPlaying()) {
            if (currentPositionMs != 0) {
                videoView.seekTo(currentPositionMs);
            }
            videoView.start();
            if (!impTracked) {
                // impression tracking
                List<String> impressionTrackingList = vastXml.getImpressionTrackerUrls();
                log.debug_i(TAG, "tracking-event " + impressionTrackingList.size() + " impression tracking requests." + " currentPositionMs=" + currentPositionMs);
                if (impressionTrackingList.size() > 0) {
                    trackingRequestExecute("impression", impressionTrackingList.toArray(new String[impressionTrackingList.size()]));
                }
                impTracked = true;
            }
            if (!creativeViewTracked) {
                // Type 13 is sent under the name creativeView.
                List<String> creativeViewTrackingList = vastXml.getTrackingByType(13);
                log.debug_i(TAG, "tracking-event " + creativeViewTrackingList.size() + " creativeView tracking requests. ");
                if (creativeViewTrackingList.size() > 0) {
                    trackingRequestExecute("creativeView", creativeViewTrackingList.toArray(new String[creativeViewTrackingList.size()]));
                }
                creativeViewTracked = true;
            }
            log.debug_i(TAG, "videoView startVideo");
        }
    }

    /**
     * Applies the VAST in-view and out-view ratios to the current check; it does nothing until a
     * check exists.
     */
    private void inOutViewProportionSet() {
        if (vastXml == null) {
            return;
        }
        float inViewRatio = vastXml.getInviewRatio();
        float outViewRatio = vastXml.getOutviewRatio();
        log.debug_i(TAG, "vastXml inviewRatio=" + inViewRatio);
        log.debug_i(TAG, "vastXml outViewRatio=" + outViewRatio);
        if (inViewCheck != null) {
            // Zero and NaN both fail this test, so a missing ratio leaves the check's default in
            // place.
            if (inViewRatio > 0 || inViewRatio < 0) {
                inview_minsize_proportion = (int) (inViewRatio * 100);
                inViewCheck.setInViewDisplayRatio(inViewRatio);
            } else {
                log.debug_i(TAG, "vastXml inviewRatio is NaN");
            }
            if (outViewRatio > 0 || outViewRatio < 0) {
                log.debug_i(TAG, "vastXml (outViewRatio):" + outViewRatio);
                // The out-view ratio is inverted through whole percent: 0.3 gives 30 and passes
                // 0.7, and 0.333 truncates to 33 and passes 0.67.
                inViewCheck.setOutViewDisplayRatio((float) (100 - (int) (outViewRatio * 100)) / 100);
            } else {
                log.debug_i(TAG, "vastXml outviewRatio is NaN");
            }
        } else {
            log.debug_e(TAG, "inOutViewProportionSet inViewCheck is NaN");
        }
    }

    /**
     * Prepares a show. It clears adLoaded so show cannot run twice for one load, builds the UI
     * only from BEFOREPLAY or FINISHED, shows the loading bar and starts the in-view check that
     * attaches the views.
     */
    private void executeShow() {
        this.adLoaded = false;
        this.currentPositionMs = 0;

        if (statusPlay == StatusPlay.BEFOREPLAY || statusPlay == StatusPlay.FINISHED) {
            createUiView();
            videoViewSetMediaUrl();
        }
        if (videoView != null) {
            // Rewinds to 0, because the position was just reset.
            videoView.seekTo(currentPositionMs);
        }
        if (loadingbar != null) {
            log.debug_i(TAG, "show loadingbar VISIBLE");
            loadingbar.setVisibility(View.VISIBLE);
        }

        log.debug_i(TAG, "show startGNSInViewCheck");
        startGNSInViewCheck();
    }

    /**
     * Depth-first removal. Casting a child that is not a ViewGroup throws, and that exception is
     * swallowed, so only containers are descended into before each level is cleared.
     */
    private void removeAllView(ViewGroup parent) {
        log.debug(TAG, "removeAllView:" + parent.toString());
        for (int i = 0; i < parent.getChildCount(); i++) {
            // recursive
            try {
                removeAllView((ViewGroup) parent.getChildAt(i));
            } catch (Exception exception) {
                // ignore
            }
        }
        try {
            parent.removeAllViews();
        } catch (IllegalStateException e) {
            log.debug_w(TAG, "removeAllView " + e.getMessage());
        }
    }

    private void requestEndCardHtml() {
        // A default WebViewClient keeps end-card navigation inside the WebView instead of handing
        // links to a browser.
        bgWebView.setWebViewClient(new WebViewClient());
        bgWebView.loadUrl(vastXml.getEndCardResourceUrl());
        bgWebView.getSettings().setJavaScriptEnabled(true);
        log.debug_i(TAG, "requestEndCardHtml urlendcardResource=" + vastXml.getEndCardResourceUrl());
    }

    /**
     * Downloads the still end card on a new thread and sets it into bgImageView through the UI
     * handler. A download failure goes through onVideoFailWithError, so error tracking fires even
     * though the video played.
     */
    private void downloadEndCardStillImageFile() {
        log.debug_i(TAG, "downloadEndCardStillImageFile start");
        String endCardUrl = vastXml.getEndCardUrl();
        if (endCardUrl == null) {
            log.debug_i(TAG, "downloadEndCardStillImageFile url is null");
            return;
        }
        log.debug_i(TAG, "downloadEndCardStillImageFile url=" + endCardUrl);
        // download the end card image into bgImageView
        GNSImageRequestTask imageRequestTask = new GNSImageRequestTask(mContext);
        imageRequestTask.setUrl(endCardUrl);
        imageRequestTask.setUiHandler(mHandler);
        imageRequestTask.setListener(mEndCardRequestTaskListener);
        if (bgImageView != null) {
            imageRequestTask.setImageView(bgImageView);
            log.debug_i(TAG, "EndCard ImageFile setImageView");
        }
        log.debug_i(TAG, "EndCard ImageFile download execute.");
        new Thread(imageRequestTask).start();
    }

    /**
     * Readiness comes straight from this call on a cache hit. Otherwise the downloader runs on its
     * own thread and its listener posts readiness to the main thread.
     */
    private void downloadMediaFile() {
        String mediaFileUrl = vastXml.getMediaFileUrl();
        log.debug_i(TAG, "downloadMediaFile" + " url=" + mediaFileUrl);
        GNSMediaDownloader mediaDownloader = new GNSMediaDownloader(mContext);
        mediaDownloader.setUrl(mediaFileUrl);
        if (GNSCacheService.containsKeyDiskCache(mediaFileUrl)) {
            log.debug_i(TAG, "MediaFile exists. no download required.");
            onVideoReceiveSetting();
        } else {
            mediaDownloader.setUiHandler(mHandler);
            mediaDownloader.setListener(mMediaDownloaderListener);
            log.debug_i(TAG, "MediaFile download execute.");
            new Thread(mediaDownloader).start();
        }
    }

    private final GNSInViewCheckListener iInViewListener = new GNSInViewCheckListener() {

        @Override
        public Boolean onChangeInView(Boolean isVisibility) {
            log.debug_i(TAG, "onChangeInView isInView=" + isVisibility);
            if (isVisibility) {
                // InView
                addUiView();
                if (videoView != null) {
                    log.debug_i(TAG, "statusPlayInView=" + statusPlayInView);
                    if (statusPlayInView == StatusPlayInView.PAUSE) {
                        statusPlayInView = StatusPlayInView.PLAY;
                    }
                    // Starts only a prepared, unfinished video. If prepare comes later,
                    // preparedVideoPlayer starts it because statusPlayInView is now PLAY.
                    if (statusPlay != StatusPlay.BEFOREPLAY && statusPlay != StatusPlay.FINISHED) {
                        startVideo();
                    }
                } else {
                    log.debug_w(TAG, "onChangeInView videoView null isInView=true");
                }
            } else {
                // OutView
                if (videoView != null) {
                    // Leaving the view pauses without changing statusPlay, so the polling thread
                    // keeps running but skips tracking while isPlaying is false.
                    videoView.pause();
                    statusPlayInView = StatusPlayInView.PAUSE;
                } else {
                    log.debug_w(TAG, "onChangeInView videoView null isInView=false");
                }
            }
            return true;
        }

        @Override
        public void onInViewImp() {
            log.debug_i(TAG, "onInViewImp");
        }

    };

    private final GNSVastRequestListener vastRequestListener = new GNSVastRequestListener() {

        @Override
        public void onLoadSuccess() {
            log.debug_i(TAG, "loadSucess");
            if (mVastRequest == null) {
                log.debug_e(TAG, "loadSuccess mVastRequest == null");
                return;
            }
            vastXml = mVastRequest.vastXml;
            if (vastXml == null) {
                log.debug_e(TAG, "loadSuccess vastXml == null");
                return;
            }
            mediaFileWidth = vastXml.getMediaFileWidth();
            mediaFileHeight = vastXml.getMediaFileHeight();
            log.debug_i(TAG, "vast width=" + mediaFileWidth);
            log.debug_i(TAG, "vast height=" + mediaFileHeight);
            if (isMediaUrlBlacklisted(vastXml.getMediaFileUrl())) {
                // A blacklisted URL is reported straight to the listener, so no VAST error
                // tracking is sent for it.
                if (mListener != null) {
                    mListener.onVideoFailWithError(new GNSException("Media URL error", GNSException.ERR_MEDIA_URL_BLACKLISTED));
                    log.debug_e(TAG, "Media URL error: 21012");
                }
                return;
            }
            downloadMediaFile();
            inOutViewProportionSet();
        }

        @Override
        public void onLoadFailed(GNSException e) {
            // The partially parsed XML is kept so onVideoFailWithError can send its error
            // trackers.
            vastXml = mVastRequest.vastXml;
            log.debug_e(TAG, "loadFailed exception occurred. Err:" + e.getCode() + " " + e.getMessage());
            onVideoFailWithError(e);
        }
    };

    private final GNSTrackingRequestListener mTrackingRequestListener = new GNSTrackingRequestListener() {
        @Override
        public void onLoadSuccess() {
            log.debug_i(TAG, "tracking loadSucess");
        }

        @Override
        public void onLoadFailed(GNSException e) {
            log.debug_e(TAG, "tracking loadFailed exception occurred. Err:" + e.getCode() + " " + e.getMessage());
            // Tracking failures reach the central failure path.
            onVideoFailWithError(e);
        }
    };

    private GNSMediaDownloaderListener mMediaDownloaderListener = new GNSMediaDownloaderListener() {

        @Override
        public void onDownloadSuccess() {
            log.debug_i(TAG, "media downloadSuccess");
            // Completion receive settings
            mHandler.post(new Runnable() {

                public void run() {
                    log.debug_i(TAG, "Video load setting is complete. VastXml Mediafile downloadSuccess");
                    // Posted to the main thread because the downloader reports from its own
                    // thread.
                    onVideoReceiveSetting();
                }
            });

        }

        @Override
        public void onNotPreload() {
            log.debug_i(TAG, "media notPreload");
            // Completion receive settings
            mHandler.post(new Runnable() {
                public void run() {
                    log.debug_i(TAG, "Video load setting is complete. VastXml Mediafile notPreload");
                    onVideoReceiveSetting();
                }
            });
        }

        @Override
        public void onDownloadFailed(GNSException e) {
            log.debug_e(TAG, "media downloadFailed exception occurred. Err:" + e.getCode() + " " + e.getMessage());
            // Not posted to the handler, so the failure path runs on the thread that reported it.
            onVideoFailWithError(e);
        }
    };

    private GNSImageRequestTaskListener mEndCardRequestTaskListener = new GNSImageRequestTaskListener() {

        @Override
        public void onDownloadSuccess() {
            log.debug_i(TAG, "image downloadSuccess");
        }

        @Override
        public void onDownloadFailed(GNSException e) {
            log.debug_e(TAG, "image downloadFailed exception occurred. Err:" + e.getCode() + " " + e.getMessage());
            onVideoFailWithError(e);
        }
    };

    /**
     * ********************************************************************************************* Public Interface
     * **********************************************************************************************
     */
    // replay video
    public void replay() {
        // Ignored before the first show has built a VideoView, and after remove.
        if (videoView != null) {
            execReplay();
        }
    }

    /**
     * The create, start and stop lifecycle hooks only log.
     */
    public void create() {
        log.debug_i(TAG, "create call");
    }

    public void start() {
        log.debug_i(TAG, "start call");
    }

    /**
     * Restarts the in-view check and, for a suspended video, re-runs the prepare step after 100
     * ms.
     */
    public void resume() {
        log.debug_i(TAG, "resume call");
        startGNSInViewCheck();
        resumeVideoPlayer();
    }

    /**
     * Stops the in-view check first, so no callback can restart playback while the host is paused.
     */
    public void pause() {
        log.debug_i(TAG, "pause call");
        stopGNSInViewCheck();
        pauseVideoPlayer();
        log.debug_i(TAG, "Suspending video activity.");
    }

    public void stop() {
        log.debug_i(TAG, "stop call");
    }

    /**
     * Tears the player down. SUSPENDED ends the polling loop, the player is released and all views
     * are removed. Because the status stays SUSPENDED, later loadUrl, loadXml and show calls fail
     * with ERR_AD_SHOW_PLAYING.
     */
    public void remove() {
        stopGNSInViewCheck();
        log.debug_i(TAG, "remove call");
        changePlayStatus(StatusPlay.SUSPENDED);
        videoThread = null;
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            videoView = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        removeAllView(this);
    }

    private void resumeVideoPlayer() {
        log.debug_i(TAG, "resumeVideoPlayer() statusPlay=" + statusPlay);
        // Only a video suspended by pause is resumed; the delay gives the restored surface time
        // before getDuration is retried.
        if (statusPlay == StatusPlay.SUSPENDED && videoView != null) {
            log.debug_i(TAG, "resumeVideoPlayer setVisibility(View.VISIBLE");
            loadingbar.setVisibility(View.VISIBLE);
            mHandler.postDelayed(runnablePreparedVideoPlayer, 100);
        }
    }

    /**
     * Saves the playhead so startVideo can seek back to it. Only PLAYING moves to SUSPENDED, so
     * pausing a finished video keeps it FINISHED.
     */
    private void pauseVideoPlayer() {
        log.debug_i(TAG, "pauseVideoPlayer()");
        if (videoView != null && videoView.isPlaying()) {
            try {
                currentPositionMs = videoView.getCurrentPosition();
                log.debug_i(TAG, "onPause call");
            } catch (IllegalStateException e) {
                // Ignoring. Already stopped.
                log.debug_e(TAG, "onPause IllegalStateException Error");
            }
        }
        if (statusPlay == StatusPlay.PLAYING) {
            changePlayStatus(StatusPlay.SUSPENDED);
        }
        log.debug_i(TAG, "pause() statusPlay=" + statusPlay);
        if (videoView != null) {
            videoView.pause();
            log.debug_i(TAG, "videoView getCurrentPosition: " + currentPositionMs);
        }
        // Waits up to 100 ms for the polling thread to notice the status change.
        if (videoThread != null && videoThread.isAlive()) {
            // Wait briefly for the tracking thread to end.
            try {
                videoThread.join(100);
            } catch (InterruptedException e) {
                log.debug_e(TAG, "onStop InterruptedException Error");
            }
        }
    }

    /**
     * Creates a check only when none exists, so repeated calls keep the same one. The current
     * proportion and the VAST ratios are applied on creation.
     */
    public void startGNSInViewCheck() {
        if (inViewCheck == null) {
            log.debug_i(TAG, "Start GNSInView check");
            inViewCheck = new GNSInViewCheck(mContext, this, log, inview_minsize_proportion, 1, IS_VIDEO);
            if (inViewCheck.getInViewCheckListener() == null) {
                // default
                inViewCheck.setInViewCheckListener(iInViewListener);
            }
            inViewCheck.startInViewCheckTimer();
            inOutViewProportionSet();
        }
    }

    /**
     * Dropping the reference makes the next start build a fresh check with fresh ratios.
     */
    public void stopGNSInViewCheck() {
        if (inViewCheck != null) {
            log.debug_i(TAG, "Stop GNSInView check");
            inViewCheck.stopInViewCheckTimer();
            if (inViewCheck.getInViewCheckListener() != null) {
                inViewCheck.removeInViewCheckListener();
            }
            inViewCheck = null;
        }
    }

    /**
     * Refused with no network, during playing or suspended states, or for a null URL. Each refusal
     * goes through onVideoFailWithError rather than being thrown to the caller.
     */
    public void loadUrl(String vastUrl) {
        try {
            if (GNUtil.isConnected(mContext)) {
                if (statusPlay == StatusPlay.PLAYING || statusPlay == StatusPlay.SUSPENDED) {
                    throw new GNSException(GNSException.ERR_AD_SHOW_PLAYING);
                }
                if (vastUrl != null) {
                    log.debug_i(TAG, "loadUrl url=" + vastUrl);
                    // Resets flags and views before the request, so callbacks from the new request
                    // start from a clean state.
                    initLoad();
                    mVastRequest = new GNSVastRequest(mContext);
                    mVastRequest.setListener(vastRequestListener);
                    mVastRequest.execUrl(vastUrl);
                } else {
                    log.debug_e(TAG, "loadUrl vastUrl is null");
                    throw new GNSException(GNSException.ERR_VAST_INVALID_XML);
                }
            } else {
                throw new GNSException(GNSException.ERR_NETWORK_ERROR);
            }
        } catch (GNSException e) {
            log.debug_e(TAG, "loadUrl exception occurred. Err:" + e.getCode() + " " + e.getMessage());
            onVideoFailWithError(e);
        }
    }

    /**
     * Same checks and flow as loadUrl, but the request parses the given XML string.
     */
    public void loadXml(String vastXmlString) {
        try {
            if (GNUtil.isConnected(mContext)) {
                if (statusPlay == StatusPlay.PLAYING || statusPlay == StatusPlay.SUSPENDED) {
                    throw new GNSException(GNSException.ERR_AD_SHOW_PLAYING);
                }
                if (vastXmlString != null) {
                    log.debug_i(TAG, "loadXml xml=" + vastXmlString);
                    initLoad();
                    mVastRequest = new GNSVastRequest(mContext);
                    mVastRequest.setListener(vastRequestListener);
                    mVastRequest.execXml(vastXmlString);
                } else {
                    log.debug_e(TAG, "loadXml vastXml is null");
                    throw new GNSException(GNSException.ERR_VAST_INVALID_XML);
                }
            } else {
                throw new GNSException(GNSException.ERR_NETWORK_ERROR);
            }
        } catch (GNSException e) {
            log.debug_e(TAG, "loadXml exception occurred. Err:" + e.getCode() + " " + e.getMessage());
            onVideoFailWithError(e);
        }
    }

    /**
     * Returns to BEFOREPLAY, removes all views and clears the once-per-load tracking, readiness
     * and end-card flags.
     */
    private void initLoad() {
        statusPlay = StatusPlay.BEFOREPLAY;
        removeAllView(this);
        impTracked = false;
        startTracked = false;
        firstQuartileTracked = false;
        midpointTracked = false;
        thirdQuartileTracked = false;
        finishTracked = false;
        creativeViewTracked = false;
        receiveSetting = false;
        endcardRequestedFlag = false;
    }

    /**
     * True once a VAST document is loaded and the media is reported ready, until show consumes the
     * load.
     */
    public boolean isReady() {
        if (vastXml == null || !adLoaded) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Returns true only when executeShow ran. For example, a second show right after a successful
     * one returns false and reports ERR_AD_SHOW_CANNOT, because executeShow cleared adLoaded.
     */
    public boolean show() {
        boolean result = false;
        try {
            if (GNUtil.isConnected(mContext)) {
                log.debug_i(TAG, "show statusPlay=" + statusPlay);
                if (statusPlay == StatusPlay.PLAYING || statusPlay == StatusPlay.SUSPENDED) {
                    throw new GNSException(GNSException.ERR_AD_SHOW_PLAYING);
                }
                log.debug_i(TAG, "show adLoaded=" + adLoaded);
                if (vastXml == null || !adLoaded) {
                    log.debug_w(TAG, "Ad not Ready!");
                    throw new GNSException(GNSException.ERR_AD_SHOW_CANNOT);
                }
                executeShow();
                result = true;
            } else {
                throw new GNSException(GNSException.ERR_NETWORK_ERROR);
            }
        } catch (GNSException e) {
            log.debug_e(TAG, "show exception occurred. Err:" + e.getCode() + " " + e.getMessage());
            onVideoFailWithError(e);
        }
        return result;
    }

    public void setListener(GNSVastVideoPlayerListener listener) {
        mListener = listener;
    }

    // option property setter
    public void setMuted(boolean muted) {
        this.muted = muted;
        refreshVisibilityMuteButton();
        volumeSetting();
    }

    /**
     * Read when playback completes.
     */
    public void setAutoLoop(boolean autoLoop) {
        this.autoLoop = autoLoop;
    }

    public void setVisibilityMuteButton(boolean visibilityMuteButton) {
        this.visibilityMuteButton = visibilityMuteButton;
        refreshVisibilityMuteButton();
    }

    public void setVisibilityProgressbar(boolean visibilityProgressbar) {
        this.visibilityProgressbar = visibilityProgressbar;
        refreshVisibilityProgressbar();
    }

    public void setVisibilityCurrentTimeLabel(boolean visibilityCurrentTimeLabel) {
        this.visibilityCurrentTimeLabel = visibilityCurrentTimeLabel;
        refreshVisibilityCurrentTimeLabel();
    }

    public void setVisibilityReplayButton(boolean visibilityReplayButton) {
        this.visibilityReplayButton = visibilityReplayButton;
        refreshVisibilityReplayButton();
    }

    public void setVisibilityCloseButton(boolean visibilityCloseButton) {
        this.visibilityCloseButton = visibilityCloseButton;
        refreshVisibilityCloseButton();
    }

    /**
     * Opens the click-through URL and sends the click tracking.
     */
    public void performClickingOnView() {
        // Make sure the click happened while we were loaded.
        if (!bFinishLoad) {
            return;
        }
        // Retrieve the URL and create an Intent to show that in a browser.
        String clickThroughUrl = vastXml.getClickThroughUrl();
        // Vast Macro
        if (GNSVastMacro.isUrlTimeStampByUrl(clickThroughUrl)) {
            // Macros in the click-through URL are replaced with the current time value, the
            // playhead in milliseconds and the viewable ratio before it is opened.
            clickThroughUrl = GNSVastMacro.replaceUrlTimeStampByUrl(clickThroughUrl);
        }
        if (GNSVastMacro.isUrlContentPlayheadByUrl(clickThroughUrl)) {
            clickThroughUrl = GNSVastMacro.replaceUrlContentPlayheadByUrlAndMs(clickThroughUrl, this.currentPositionMs);
        }
        if (GNSVastMacro.isUrlInviewRatioByUrl(clickThroughUrl)) {
            if (this.inViewCheck != null) {
                clickThroughUrl = GNSVastMacro.replaceUrlInviewRatioByUrlAndViewAbleRatio(clickThroughUrl, this.inViewCheck.getViewAbleRatio());
            } else {
                log.debug_w(TAG, "onTouch inViewCheck IS NULL");
                // With no running check, a temporary one supplies a single viewable-ratio reading
                // and is stopped right away.
                GNSInViewCheck checkNull = new GNSInViewCheck(mContext, this, log, this.inview_minsize_proportion, 1, IS_VIDEO);
                clickThroughUrl = GNSVastMacro.replaceUrlInviewRatioByUrlAndViewAbleRatio(clickThroughUrl, checkNull.getRealViewAbleRatio());
                checkNull.stopInViewCheckTimer();
            }
        }
        Uri uri = Uri.parse(clickThroughUrl);
        log.debug_i(TAG, "vast clickThroughUrl=" + clickThroughUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Opening the URL needs an activity from setActivity; the click tracking below is sent
        // either way.
        if (mActivity != null) {
            mActivity.startActivity(intent);
        } else {
            log.e(TAG, "There is no activity. Please set activity");
        }
        // send click tracking
        List<String> clickTrackingList = vastXml.getClickTrackingUrls();
        // Click tracking goes out after the browser intent, with the same macro replacement done
        // in trackingRequestExecute.
        log.debug_i(TAG, "tracking-event " + clickTrackingList.size() + " ClickTracking requests");
        if (clickTrackingList.size() > 0) {
            trackingRequestExecute("ClickTracking", clickTrackingList.toArray(new String[clickTrackingList.size()]));
        }
    }

    /**
     * Replaces macros in the passed array in place, copies it into a list and sends it on a new
     * thread, with results reported through the UI handler. Callers pass arrays built with
     * toArray.
     */
    private void trackingRequestExecute(String trackName, String... trackUrls) {
        GNSTrackingRequest trackingRequest = new GNSTrackingRequest(mContext);
        trackingRequest.setUiHandler(mHandler);
        trackingRequest.setName(trackName);
        trackingRequest.setListener(mTrackingRequestListener);
        int i_url = 0;
        for (String trackUrl : trackUrls) {
            // macro settings.
            if (GNSVastMacro.isUrlTimeStampByUrl(trackUrls[i_url])) {
                trackUrls[i_url] = GNSVastMacro.replaceUrlTimeStampByUrl(trackUrls[i_url]);
            }
            if (GNSVastMacro.isUrlContentPlayheadByUrl(trackUrls[i_url])) {
                trackUrls[i_url] = GNSVastMacro.replaceUrlContentPlayheadByUrlAndMs(trackUrls[i_url], this.currentPositionMs);
            }
            if (GNSVastMacro.isUrlInviewRatioByUrl(trackUrls[i_url])) {
                if (this.inViewCheck != null) {
                    trackUrls[i_url] = GNSVastMacro.replaceUrlInviewRatioByUrlAndViewAbleRatio(trackUrls[i_url], this.inViewCheck.getViewAbleRatio());
                } else {
                    log.debug_w(TAG, "trackingRequestExecute [" + trackName + "] inViewCheck IS NULL");
                    // With no running check, a temporary one reads the viewable ratio once and is
                    // stopped at once.
                    GNSInViewCheck checkNull = new GNSInViewCheck(mContext, this, log, this.inview_minsize_proportion, INVIEW_IMP_OCCURRENCE_SECONDS, IS_VIDEO);
                    trackUrls[i_url] = GNSVastMacro.replaceUrlInviewRatioByUrlAndViewAbleRatio(trackUrls[i_url], checkNull.getRealViewAbleRatio());
                    checkNull.stopInViewCheckTimer();
                }
            }
            log.debug_i(TAG, "trackingRequestExecute [" + trackName + "] url=" + trackUrls[i_url]);
            i_url++;
        }
        ArrayList<String> trackingRequestUrls = new ArrayList<>();
        for (String trackUrl : trackUrls) {
            trackingRequestUrls.add(trackUrl);
        }
        trackingRequest.setUrls(trackingRequestUrls);
        new Thread(trackingRequest).start();
    }

    /**
     * Fills the error-code macro first, then sends the URLs under the name error, where the
     * remaining macros are replaced.
     */
    private void trackingRequestExecuteWithErrorCode(int gnsErrorCode, String... trackUrls) {
        int i_url = 0;
        for (String trackUrl : trackUrls) {
            if (GNSVastMacro.isUrlErrorCodeByUrl(trackUrls[i_url])) {
                trackUrls[i_url] = GNSVastMacro.replaceUrlErrorCodeByUrlAndGnsErrorCode(trackUrls[i_url], gnsErrorCode);
            }
            log.debug_i(TAG, "trackingRequestExecuteWithErrorCode url=" + trackUrls[i_url]);
            i_url++;
        }
        trackingRequestExecute("error", trackUrls);
    }

    // property getter
    public boolean getMuted() {
        return muted;
    }

    public boolean getAutoLoop() {
        return autoLoop;
    }

    public boolean getVisibilityMuteButton() {
        return visibilityMuteButton;
    }

    public boolean getVisibilityProgressbar() {
        return visibilityProgressbar;
    }

    public boolean getVisibilityCurrentTimeLabel() {
        return visibilityCurrentTimeLabel;
    }

    public boolean getVisibilityReplayButton() {
        return visibilityReplayButton;
    }

    public boolean getVisibilityCloseButton() {
        return visibilityCloseButton;
    }

    /**
     * The cached file's real size when it could be read, otherwise the VAST value.
     */
    public int getMediaFileWidth() {
        return mediaFileWidth;
    }

    public int getMediaFileHeight() {
        return mediaFileHeight;
    }

    /**
     * Seconds as a float: 12,345 ms gives 12.345.
     */
    public float getCurrentPosition() {
        return (float) (currentPositionMs) / 1000.0f;
    }

    /**
     * Before preparation videoDurationMs is 0, so the VAST duration is returned instead; with
     * neither available the result is 0.
     */
    public float getDuration() {
        float duration = (float) (videoDurationMs) / 1000.0f;
        // Not prepared yet: fall back to the duration in the VAST XML
        if (duration == 0) {
            if (vastXml != null) {
                duration = vastXml.getDurationSec();
            }
        }
        return duration;
    }

    /**
     * Reports the in-view play flag, not the VideoView's state. After completion it stays true
     * until the view goes out of view.
     */
    public boolean isPlaying() {
        if (statusPlayInView == StatusPlayInView.PLAY) {
            return true;
        } else {
            return false;
        }
    }

    public StatusPlay getPlayStatus() {
        return statusPlay;
    }

    /** Deprecated method */
    @Deprecated
    public void clearCache() {
        GNSCacheService.clearCache();
    }

}

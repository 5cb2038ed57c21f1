/*
 * Reads the VAST data from the static GNAdVideo once in onCreate, builds a touch-handling
 * VideoView inside the shared full-screen layout, and starts preparing the media URL. onPrepared
 * starts play and a main-thread loop that converts position into quartile events; completion,
 * error, back and the close control all funnel into close, which runs once, stops the loop and
 * playback, and tells GNAdVideo.
 */
package jp.co.privonia.gnadsdk.video;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import java.util.List;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.interstitial.GNInterstitialActivity;

/**
 * Plays GNAdVideo's VAST media file full screen and sends its trackings: impression and start when
 * play starts, the quartiles and complete as play passes them, the clicks when the video is tapped
 * (which opens the click-through URL). Its close control, back, or the end of play with
 * autoCloseMode closes it with GNAdVideo's onClose.
 */
public class GNVideoViewActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "GNVideoViewActivity";
    private static final int PROGRESS_INTERVAL = 250;
    /**
     * Indexed by quartilesSent, so their order is the order they are sent.
     */
    private static final int[] QUARTILE_EVENTS = {
            VASTXmlParser.Tracking.EVENT_FIRSTQ, VASTXmlParser.Tracking.EVENT_MID, VASTXmlParser.Tracking.EVENT_THIRDQ};

    private final GNAdLogger log = GNAdLogger.getInstance();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GNAdVideo video;
    private VASTXmlParser vastXml;
    private VideoView videoView;
    private boolean autoCloseMode;
    private boolean started = false;
    /**
     * Counts quartile events already sent, from 0 to 3; it only grows, so none is sent twice.
     */
    private int quartilesSent = 0;
    private int duration = 0;
    private boolean closed = false;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (duration > 0) {
                // For a 20000 ms video at 10500 ms this gives 42000 / 20000 = 2, sending first
                // quartile and midpoint if not sent yet.
                sendQuartilesUpTo(videoView.getCurrentPosition() * 4 / duration);
            }
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("log_priority")) {
            log.setPriority(getIntent().getIntExtra("log_priority", GNAdLogger.ERROR));
        }
        autoCloseMode = getIntent().getBooleanExtra("autoCloseMode", true);
        video = GNAdVideo.getStaticInterstitial();
        vastXml = video != null ? video.getVastXml() : null;
        if (vastXml == null || vastXml.getMediaFileUrl() == null) {
            log.w(TAG, "No video to play.");
            // close copes with the null videoView here, since no view has been built yet.
            close();
            return;
        }
        videoView = new VideoView(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift counts, so one tap gives one click; returning true consumes
                // every touch.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onVideoClick();
                }
                return true;
            }
        });
        GNInterstitialActivity.setFullScreenContent(this, videoView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        log.i(TAG, "play " + vastXml.getMediaFileUrl());
        // Preparation runs asynchronously; onPrepared fires when the media is ready.
        videoView.setVideoURI(Uri.parse(vastXml.getMediaFileUrl()));
    }

    private void sendTracking(List<String> urls) {
        if (urls.isEmpty()) {
            return;
        }
        GNTrackingRequest request = new GNTrackingRequest();
        request.setUrls(urls);
        // run is invoked directly, not on a thread started here.
        request.run();
    }

    private void sendQuartilesUpTo(int quartile) {
        // The cap at three keeps the index in range when quartile reaches 4 at the very end.
        while (quartilesSent < Math.min(quartile, QUARTILE_EVENTS.length)) {
            sendTracking(vastXml.getTrackingByType(QUARTILE_EVENTS[quartilesSent]));
            quartilesSent++;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        duration = mp.getDuration();
        videoView.start();
        // Guarded so that a second prepare does not resend impression and start.
        if (!started) {
            started = true;
            sendTracking(vastXml.getImpressionTrackerUrls());
            sendTracking(vastXml.getTrackingByType(VASTXmlParser.Tracking.EVENT_START));
        }
        // Removing first keeps a second prepare from running two loops at once.
        handler.removeCallbacks(progress);
        handler.postDelayed(progress, PROGRESS_INTERVAL);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progress);
        // Any quartile the loop missed is sent before complete, keeping their order.
        sendQuartilesUpTo(QUARTILE_EVENTS.length);
        sendTracking(vastXml.getTrackingByType(VASTXmlParser.Tracking.EVENT_COMPLETE));
        if (autoCloseMode) {
            // Without autoCloseMode the screen stays until the user closes it.
            close();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        log.w(TAG, "MediaPlayer error " + what + " " + extra);
        close();
        // Returning true marks the error handled, so the completion listener is not also called.
        return true;
    }

    private void onVideoClick() {
        String clickThrough = vastXml.getClickThroughUrl();
        sendTracking(vastXml.getClickTrackingUrls());
        // With no click-through URL the tap is still tracked but nothing opens.
        if (clickThrough != null && !clickThrough.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickThrough)));
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        // Completion, error, back and the close button can each arrive; only the first one acts.
        if (closed) {
            return;
        }
        closed = true;
        handler.removeCallbacks(progress);
        if (videoView != null) {
            videoView.stopPlayback();
        }
        if (video != null) {
            video.onClose();
        }
        finish();
    }
}

/*
 * Builds the full-screen reward video ad view: a white panel with close and opt-out buttons, a
 * header row with the ad icon and title, the VAST video player, a call-to-action button and a
 * hidden confirm dialog. initVideoPlayer creates these views once and stacks them in one
 * RelativeLayout wrapper. load stores the ad, and loadExec then rearranges the views according to
 * the ad's video ratio. A CTA tap is passed to the player and tracked on the ad; closing during
 * playback pauses the video behind the dialog before the listener is told. Icon and opt-out images
 * are fetched off the main thread and set back on it through a main-looper Handler.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerView;
import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVideoPlayerIcon;
import jp.co.privonia.sdk.ads.nativead.GNNativeAd;
import jp.co.privonia.sdk.ads.nativead.GNSNativeVideoPlayerView;

/**
 * Acts as its own click listener for the CTA button only; the close, opt-out and dialog buttons
 * use anonymous listeners.
 */
public class GNSRewardVideoPlayerView extends GNSNativeVideoPlayerView implements View.OnClickListener {

    private static final String TAG = "GNSRewardVideoPlayerView";


    /**
     * Ad being shown, set by load; the layout code and the opt-out click read it without a null
     * check, so it must be set before they run.
     */
    private GNNativeAd mGNNativeAd;
    /**
     * Compared by exact double equality, so only a ratio of exactly 0.56 selects the header
     * layout; 0.5625 or 1.78 fall to the other branch.
     */
    private static double VIDEO_RATIO_9_16 = 0.56;
    /**
     * The sizes below are in dp except the two font sizes, which are in sp; each is converted
     * through GNUtil or TypedValue where it is used.
     */
    private static int CTA_BUTTON_HEIGHT = 40;
    private static int CTA_BUTTON_TEXT_FONT_SIZE = 16;
    private static int TITLE_FONT_SIZE = 18;
    private static int ICON_SIZE = 80;
    private static int CLOSE_BUTTON_SIZE = 35;
    private static int OPT_OUT_IMAGE_SIZE = 14;

    /**
     * Confirm dialog laid over every other child; it stays GONE until showDialog.
     */
    private GNSRewardAlertDialogView mDialogView;

    private Button mCTAButton;
    private RelativeLayout mWrapperLayout;
    private ImageButton mCloseButton;
    private TextView mTitle;
    private ImageView mIcon;
    private ImageButton mOptOutButton;
    private RelativeLayout mHeaderView;
    private RelativeLayout mVideoViewContainer;
    /**
     * Shorter side of the device display in pixels, set in initVideoPlayer and used to size the
     * CTA and the video.
     */
    private double screenWidth;

    public GNSRewardVideoPlayerView(Context context) {
        super(context, null);
    }

    public GNSRewardVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GNSRewardVideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Lays out the views built in initVideoPlayer for one ad and starts its image loads. It moves
     * children between parents (the CTA into the header, or the video into a new container), so it
     * can run only once per instance: a second call would add a view that already has a parent,
     * and ViewGroup.addView throws IllegalStateException for that.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void setUpRewardVideoLayout(double videoRatio) {

        // Example: videoRatio 0.56 takes this branch and puts the CTA in the header beside the
        // title; 1.78 takes the else branch, with the video centred between the header and a
        // full-width CTA at the bottom.
        if (Double.compare(videoRatio, VIDEO_RATIO_9_16) == 0) { //Video ratio is 9:16


            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                    GNUtil.convertDpToPxInt(ICON_SIZE, getContext()),
                    GNUtil.convertDpToPxInt(ICON_SIZE, getContext()));
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Icon sits under the close button at the left of the header.
            iconParams.addRule(RelativeLayout.BELOW, mCloseButton.getId());
            iconParams.setMargins(GNUtil.convertDpToPxInt(5, getContext()), 5, GNUtil.convertDpToPxInt(5, getContext())
                    , 0);
            mIcon.setLayoutParams(iconParams);
            // A blank or whitespace icon URL hides the icon; GONE also frees its space in the row.
            mIcon.setVisibility(GNUtil.isWhitespaceString(mGNNativeAd.icon_url) ? View.GONE : View.VISIBLE);
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // CENTER_VERTICAL is an on/off verb, so the nonzero id only switches it on and the
            // title is centred in the header rather than on the icon.
            titleParams.addRule(RelativeLayout.CENTER_VERTICAL, mIcon.getId());

            // START_OF and END_OF exist only from API 17, so they are added only there; the
            // LEFT_OF and RIGHT_OF pair below gives the same placement on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                titleParams.addRule(RelativeLayout.START_OF, mCTAButton.getId());
                titleParams.addRule(RelativeLayout.END_OF, mIcon.getId());
            }
            // Title fills the gap between icon and CTA, ending 5dp before the button.
            titleParams.addRule(RelativeLayout.LEFT_OF, mCTAButton.getId());
            titleParams.addRule(RelativeLayout.RIGHT_OF, mIcon.getId());
            titleParams.setMargins(0, 0, GNUtil.convertDpToPxInt(5, getContext()), 0);
            mTitle.setLayoutParams(titleParams);
            RelativeLayout.LayoutParams viewViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Video fills the space from under the header down to the bottom of the wrapper.
            viewViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            viewViewParams.addRule(RelativeLayout.BELOW, mHeaderView.getId());
            videoView.setLayoutParams(viewViewParams);
            // Moves the CTA from the wrapper into the header so it shares the row with icon and
            // title; the remove has to come first because a view can have only one parent.
            mWrapperLayout.removeView(mCTAButton);
            mHeaderView.addView(mCTAButton);

            // With a 1080 px screenWidth, a blank icon and a blank title give a 1080 px button;
            // otherwise 1080/3 = 360 px, leaving the rest of the row to icon and title.
            RelativeLayout.LayoutParams ctaParams = new RelativeLayout.LayoutParams(
                    GNUtil.isWhitespaceString(mGNNativeAd.icon_url) && GNUtil.isWhitespaceString(mGNNativeAd.title)
                            ? (int) screenWidth
                            : (int) (screenWidth / 3f),
                    GNUtil.convertDpToPxInt(CTA_BUTTON_HEIGHT, getContext()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ctaParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
            ctaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ctaParams.addRule(RelativeLayout.CENTER_VERTICAL, mIcon.getId());
            // A 10dp left margin applies only in the full-width case, matching the 10dp right
            // margin; otherwise the left margin is 0.
            ctaParams.setMargins(
                    GNUtil.convertDpToPxInt(GNUtil.isWhitespaceString(mGNNativeAd.icon_url) && GNUtil.isWhitespaceString(mGNNativeAd.title)
                            ? 10
                            : 0, getContext()), 0,
                    GNUtil.convertDpToPxInt(10, getContext()), 0);
            // Keeps the label on one line, cut with the end ellipsis set in initVideoPlayer when
            // it does not fit.
            mCTAButton.setMaxLines(1);
            mCTAButton.setLayoutParams(ctaParams);


        } else { //Any other video ratio

            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                    GNUtil.convertDpToPxInt(ICON_SIZE, getContext()),
                    GNUtil.convertDpToPxInt(ICON_SIZE, getContext()));
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Icon pinned to the header's top-left; the header itself already sits below the close
            // button.
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            iconParams.setMargins(GNUtil.convertDpToPxInt(5, getContext()), 5, GNUtil.convertDpToPxInt(5, getContext())
                    , 0);
            mIcon.setLayoutParams(iconParams);
            mIcon.setVisibility(GNUtil.isWhitespaceString(mGNNativeAd.icon_url) ? View.GONE : View.VISIBLE);


            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            titleParams.addRule(RelativeLayout.CENTER_VERTICAL, mIcon.getId());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                titleParams.addRule(RelativeLayout.END_OF, mIcon.getId());
            }

            // Title runs from the icon to the header's right edge, because in this layout the CTA
            // stays at the bottom of the wrapper.
            titleParams.addRule(RelativeLayout.RIGHT_OF, mIcon.getId());


            titleParams.setMargins(0,
                    GNUtil.convertDpToPxInt(5, getContext()),
                    GNUtil.convertDpToPxInt(5, getContext()),
                    0);
            mTitle.setLayoutParams(titleParams);

            // The container is attached only in this branch; the 9:16 branch leaves the video
            // directly in the wrapper.
            mWrapperLayout.addView(mVideoViewContainer);

            RelativeLayout.LayoutParams viewContainerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Container fills the space between header and CTA, and the video is moved into it so
            // it can be centred there.
            viewContainerParams.addRule(RelativeLayout.BELOW, mHeaderView.getId());
            viewContainerParams.addRule(RelativeLayout.ABOVE, mCTAButton.getId());
            mVideoViewContainer.setLayoutParams(viewContainerParams);
            mWrapperLayout.removeView(videoView);
            mVideoViewContainer.addView(videoView);

            // Height follows the ad's ratio across the full screenWidth: 1080 px at ratio 1.78
            // gives (int) 606.7 = 606 px, and CENTER_IN_PARENT leaves equal bands above and below.
            RelativeLayout.LayoutParams viewViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int) (screenWidth / mGNNativeAd.videoRatio));


            viewViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoView.setLayoutParams(viewViewParams);


            RelativeLayout.LayoutParams ctaParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    GNUtil.convertDpToPxInt(CTA_BUTTON_HEIGHT, getContext()));


            // Full-width CTA pinned to the bottom, 5dp from each side and 10dp above and below.
            ctaParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ctaParams.setMargins(GNUtil.convertDpToPxInt(5, getContext()),
                    GNUtil.convertDpToPxInt(10, getContext()),
                    GNUtil.convertDpToPxInt(5, getContext()),
                    GNUtil.convertDpToPxInt(10, getContext()));
            mCTAButton.setLayoutParams(ctaParams);


        }

        mTitle.setText(mGNNativeAd.title);
        mCTAButton.setText(mGNNativeAd.cta);


        // Views must be updated on the main thread, so each loader posts its bitmap back through
        // this main-looper Handler.
        Handler uiHandler = new Handler(Looper.getMainLooper());

        // The icon load starts even for a blank URL; new URL then throws MalformedURLException, an
        // IOException, so the error is logged and the hidden icon gets a null bitmap. The plain
        // Thread only posts the fetch to the loader's own HandlerThread and then ends.
        AsyncTaskLoadImage loadImageIcon = new AsyncTaskLoadImage(uiHandler, mIcon).setUrl(mGNNativeAd.icon_url);
        new Thread(loadImageIcon).start();

        // The opt-out image is loaded only for a non-empty URL; otherwise the opt-out button has
        // no image.
        if (!TextUtils.isEmpty(mGNNativeAd.optout_image_url)) {
            AsyncTaskLoadImage loadImageOptOut = new AsyncTaskLoadImage(uiHandler, mOptOutButton).setUrl(mGNNativeAd.optout_image_url);
            new Thread(loadImageOptOut).start();
        }


    }


    /**
     * Builds the whole view tree once and returns this view. Order matters: each view gets its id
     * before it is used as an anchor, the close button is placed before the header goes BELOW it,
     * and the dialog is added last and brought to front so it draws over the rest. The params
     * given here to icon, title, video and CTA are placeholders that setUpRewardVideoLayout
     * replaces.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected GNSNativeVideoPlayerView initVideoPlayer(Context context) {

        // Smaller of width and height, e.g. 1080 on a 1080x2340 display in either orientation.
        screenWidth = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        // The logger takes its settings from the manifest metadata of the given context.
        log = GNAdLogger.getInstance();

        /*
         * Get Settings of manifest
         */
        log.setManifestMetaData(context);

        // root view
        mWrapperLayout = new RelativeLayout(context);
        mWrapperLayout.setId(generateViewId());
        // Wrapper fills this view and is the parent of every other child built here.
        this.addView(mWrapperLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        //GNSVideoCloseButton

        mCloseButton = new ImageButton(context);
        mCloseButton.setId(generateViewId());
        mCloseButton.setBackgroundColor(Color.TRANSPARENT);
        mCloseButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mCloseButton.setImageBitmap(GNSVideoPlayerIcon.getBitmapClose());
        // Closing during playback asks first, and showDialog pauses the video; when the video is
        // not playing, the listener is told at once.
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show dialog to confirm.
                if (videoView.isPlaying()) {
                    showDialog();
                    return;
                }
                notifyVideoClose();

            }
        });
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                GNUtil.convertDpToPxInt(CLOSE_BUTTON_SIZE, getContext()),
                GNUtil.convertDpToPxInt(CLOSE_BUTTON_SIZE, getContext()));
        // Close button at the top-right; the header row is placed below it.
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeButtonParams.setMargins(0, GNUtil.convertDpToPxInt(5, getContext()),
                GNUtil.convertDpToPxInt(10, getContext()),
                GNUtil.convertDpToPxInt(5, getContext()));
        mWrapperLayout.addView(mCloseButton, closeButtonParams);

        //Opt out button
        mOptOutButton = new ImageButton(context);
        mOptOutButton.setId(generateViewId());
        mOptOutButton.setBackgroundColor(Color.TRANSPARENT);
        mOptOutButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Opens the opt-out page with ACTION_VIEW; an empty or null opt-out URL makes the tap do
        // nothing.
        mOptOutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //Go to opt out url.
                if (!TextUtils.isEmpty(mGNNativeAd.optout_url)) {
                    Intent goToOptoutIntent = new
                            Intent(Intent.ACTION_VIEW).
                            setData(Uri.parse(mGNNativeAd.optout_url));
                    getContext().startActivity(goToOptoutIntent);
                }

            }
        });
        RelativeLayout.LayoutParams optOutButtonParams = new RelativeLayout.LayoutParams(
                GNUtil.convertDpToPxInt(OPT_OUT_IMAGE_SIZE, getContext()),
                GNUtil.convertDpToPxInt(OPT_OUT_IMAGE_SIZE, getContext()));
        // Opt-out mark in the top-left corner with zero margins, on the same top band as the close
        // button.
        optOutButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        optOutButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        optOutButtonParams.setMargins(GNUtil.convertDpToPxInt(0, getContext()), GNUtil.convertDpToPxInt(0, getContext()),
                GNUtil.convertDpToPxInt(0, getContext()),
                GNUtil.convertDpToPxInt(0, getContext()));
        mWrapperLayout.addView(mOptOutButton, optOutButtonParams);

        mHeaderView = new RelativeLayout(getContext());
        mHeaderView.setId(generateViewId());
        mWrapperLayout.addView(mHeaderView);


        RelativeLayout.LayoutParams headerViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        headerViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Header starts under the close button, whose id was set above.
        headerViewParams.addRule(RelativeLayout.BELOW, mCloseButton.getId());
        mHeaderView.setLayoutParams(headerViewParams);


        // Created here but attached only by the non-9:16 layout.
        mVideoViewContainer = new RelativeLayout(getContext());
        mVideoViewContainer.setId(generateViewId());


        //mIcon
        mIcon = new ImageView(context);
        mIcon.setId(generateViewId());
        // Placeholder params; setUpRewardVideoLayout sets the real 80dp size.
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        mHeaderView.addView(mIcon, iconParams);

        //mTitle
        mTitle = new TextView(context);
        mTitle.setId(generateViewId());
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_FONT_SIZE);
        mTitle.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
        mTitle.setGravity(Gravity.CENTER_VERTICAL);
        // Long titles wrap to at most two lines and are cut with an ellipsis at the end.
        mTitle.setMaxLines(2);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        mHeaderView.addView(mTitle, titleParams);

        //mVideoView
        if (videoView == null) {
            GNSVastVideoPlayerView vastPlayer = new GNSVastVideoPlayerView(context);
            videoView = vastPlayer;
            videoView.setListener(videoPlayerListener);
            RelativeLayout.LayoutParams videoPlayerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            mWrapperLayout.addView(videoView, videoPlayerParams);
            videoView.setVisibilityCloseButton(false);
            videoView.setClickable(false);
            videoView.setEnabled(false);
            videoView.setMuted(false);
        }


        //mCTAButton

        mCTAButton = new Button(context);
        mCTAButton.setId(generateViewId());

        mCTAButton.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        mCTAButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, CTA_BUTTON_TEXT_FONT_SIZE);
        mCTAButton.setAllCaps(false);

        mCTAButton.setEllipsize(TextUtils.TruncateAt.END);
        // Background with 5dp rounded corners and a fixed fill colour replaces the default button
        // look.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(GNUtil.convertDpToPxInt(5, getContext()));
        shape.setColor(Color.parseColor("#1E8BF1"));
        mCTAButton.setBackground(shape);

        // This view's onClick handles the CTA.
        mCTAButton.setOnClickListener(this);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        mWrapperLayout.addView(mCTAButton, buttonParams);


        //Dialog view
        mDialogView = new GNSRewardAlertDialogView(getContext());
        mDialogView.setTitle("Close Video?");
        mDialogView.setMessage("You will lose your reward");
        // Resume hides the dialog, then resumes the player paused by showDialog.
        mDialogView.setPositiveButton("Resume", new GNSRewardAlertDialogView.GNSRewardAlertDialogViewOnClickListener() {
            @Override
            public void onClick() {
                dismissDialog();
                if (videoView != null) {
                    videoView.resume();
                }
            }
        });

        // Close hides the dialog and reports the close, as the close button does when nothing is
        // playing.
        mDialogView.setNegativeButton("Close", new GNSRewardAlertDialogView.GNSRewardAlertDialogViewOnClickListener() {
            @Override
            public void onClick() {
                dismissDialog();
                notifyVideoClose();
            }
        });

        mWrapperLayout.addView(mDialogView);
        RelativeLayout.LayoutParams titleParams1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // The dialog covers the whole wrapper, starts hidden and is clickable, so touches made
        // while it shows do not reach the views beneath.
        titleParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
        mDialogView.setLayoutParams(titleParams1);
        mWrapperLayout.bringChildToFront(mDialogView);
        mDialogView.setVisibility(View.GONE);
        mDialogView.setClickable(true);

        return this;
    }

    /**
     * Stores the ad before delegating, because loadExec reads mGNNativeAd to choose and fill the
     * reward layout.
     */
    @Override
    public synchronized GNSNativeVideoPlayerView load(GNNativeAd res) {
        mGNNativeAd = res;
        return super.load(res);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    protected synchronized GNSNativeVideoPlayerView loadExec(final String url, final LoadType loadType) {
        super.loadExec(url, loadType);
        if (mGNNativeAd != null && mGNNativeAd.isRewardVideo()) {

            setUpRewardVideoLayout(mGNNativeAd.videoRatio);

        }
        return this;
    }

    /**
     * CTA tap: forwards the click to the player, then records a tracking click on the ad; nothing
     * happens if there is no player.
     */
    @Override
    public void onClick(View v) {
        if (videoView != null) {
            videoView.performClickingOnView();
            if (getGNNativeAd() != null)
                getGNNativeAd().onTrackingClick();

        }

    }


    /**
     * Shows the dialog, raises it again above any child added after initVideoPlayer, and pauses
     * the video while the choice is open.
     */
    public void showDialog() {
        if (mDialogView != null) {
            mDialogView.setVisibility(VISIBLE);
            mWrapperLayout.bringChildToFront(mDialogView);
        }
        if (videoView != null) videoView.pause();
    }

    /**
     * Only hides the dialog; the Resume button resumes playback itself.
     */
    public void dismissDialog() {
        if (mDialogView != null) mDialogView.setVisibility(GONE);
    }

    /**
     * Reports the close to the listener held by the base class, if one is set.
     */
    public void notifyVideoClose() {
        if (nativeVideoListener != null) nativeVideoListener.onVideoClose(this);
    }

    /**
     * Reads the status from the VAST player, which initVideoPlayer creates.
     */
    public GNSVastVideoPlayerView.StatusPlay getPlayStatus() {
        return this.videoView.getPlayStatus();
    }

    public GNNativeAd getGNNativeAd() {
        return mGNNativeAd;
    }


    /**
     * Fetches one image URL and sets the decoded bitmap on one ImageView. run only posts the fetch
     * to a private HandlerThread, and the fetch then posts its result to the main-thread handler.
     */
    private static class AsyncTaskLoadImage implements Runnable {
        private static final String TAG = "AsyncTaskLoadImage";

        @SuppressLint("StaticFieldLeak")
        private ImageView mImageView;

        Handler mHandler;
        Handler mUiHandler;
        private String mUrl;

        AsyncTaskLoadImage(Handler uiHandler, ImageView imageView) {

            // Each loader starts its own HandlerThread, which quits after its one fetch.
            HandlerThread handlerThread = new HandlerThread("GNSRewardVideoPlayerView.AsyncTaskLoadImage");
            handlerThread.start();
            // The fetch runs on this thread's looper, not on the thread that calls run.
            mHandler = new Handler(handlerThread.getLooper());
            mUiHandler = uiHandler;
            mImageView = imageView;
        }

        public AsyncTaskLoadImage setUrl(String url) {
            this.mUrl = url;
            return this;
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        public void run() {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // quitSafely does not stop the message now running, so the fetch below
                        // completes and the HandlerThread ends afterwards.
                        Looper.myLooper().quitSafely();
                        Bitmap bitmap = null;
                        // try-with-resources closes the stream; any IOException, including
                        // MalformedURLException for a blank or bad URL, is logged and leaves
                        // bitmap null.
                        try (InputStream in = (InputStream) new URL(mUrl).getContent()) {
                            // decodeStream returns null for data it cannot decode.
                            bitmap = BitmapFactory.decodeStream(in);
                        } catch (IOException e) {

                            Log.e(TAG, String.valueOf(e.getMessage()));

                        }
                        if (mUiHandler != null) {

                            // Copied into a final local so the inner Runnable can capture it.
                            final Bitmap finalBitmap = bitmap;
                            mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null bitmap clears the image.
                                    if (mImageView != null) {
                                        mImageView.setImageBitmap(finalBitmap);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }
}

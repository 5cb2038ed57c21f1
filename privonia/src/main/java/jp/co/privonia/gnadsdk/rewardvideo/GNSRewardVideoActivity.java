/*
 * Shows the reward video full screen in portrait, using a player view taken from
 * GNSRewardVideoAd's static accessor. If no player exists, the activity finishes at once. A static
 * reference to the running instance lets closeGNSRewardVideoActivity finish it from elsewhere.
 * Lifecycle events pass through to the player. Pressing back during playback opens the player's
 * dialog instead of leaving.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerView;
import jp.co.privonia.sdk.ads.nativead.GNSNativeVideoPlayerView;

public class GNSRewardVideoActivity extends Activity {

    /**
     * Set in onCreate, and cleared by the close method or by onDestroy of that same instance.
     */
    private static Activity mActivity;
    private GNSRewardVideoPlayerView mVideoView;

    /**
     * videoを閉じる
     */
    public static void closeGNSRewardVideoActivity(){
        // Does nothing when no instance is registered.
        if (mActivity != null) {
            mActivity.finish();
            mActivity = null;
        }
    }


    /**
     * Called when the activity is first created.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mActivity = this;

        //new ViewからNativeViewを取り出す。
        mVideoView = GNSRewardVideoAd.getGNSNativeVideoPlayerView();
        if (mVideoView != null) {
            ((GNSNativeVideoPlayerView) mVideoView).setActivity(this);
            ((GNSNativeVideoPlayerView) mVideoView).setVisibilityReplayButton(false);
            // The impression is tracked only when the player is ready and shown here.
            if (mVideoView != null && mVideoView.isReady()) {
                ((GNSNativeVideoPlayerView) mVideoView).show();

                mVideoView.getGNNativeAd().onTrackingImpression();
            }
            setContentView(mVideoView);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoView != null) {
            // A finished video is not resumed, so returning to the activity does not restart
            // playback.
            if (mVideoView.getPlayStatus() != GNSVastVideoPlayerView.StatusPlay.FINISHED) {
                ((GNSNativeVideoPlayerView) mVideoView).resume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVideoView != null) {
            mVideoView.remove();
            mVideoView = null;
        }
        // Cleared only if it still points here, so a newer instance's reference survives this
        // one's destroy.
        if (mActivity == this) {
            mActivity = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (mVideoView != null) {
            // Leaving is allowed only when playback is not running. In that case
            // super.onBackPressed runs before the close is notified, and with no player, back does
            // nothing.
            if (mVideoView.isPlaying()) {
                mVideoView.showDialog();
            } else {
                super.onBackPressed();
                mVideoView.notifyVideoClose();
            }
        }
    }
}

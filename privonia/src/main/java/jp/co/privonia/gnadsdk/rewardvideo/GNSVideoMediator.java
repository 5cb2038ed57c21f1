/*
 * Runs reward video mediation on top of GNSAdMediator: the constructor picks the zone info URL
 * from the test-mode setting and installs a WorkerListener for adapter events. Load success and
 * failure from an adapter go to mMediator, while playback start, reward and close go to the app's
 * GNSRewardVideoAdListener on the UI thread. The app learns the load outcome through
 * executeCallbackListener, which, after the base handling, posts either the ready callback or a
 * GNSVideoRewardException. Each app notification checks the listener for null, so events that
 * arrive before setRewardVideoAdListener is called are dropped.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import android.app.Activity;

import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAdMediator;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAdaptee;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;

public class GNSVideoMediator extends GNSAdMediator {

	/**
	 * Set by the app through setRewardVideoAdListener and read both on adapter threads and on the
	 * UI thread; while it is null, the notifications below are skipped.
	 */
	private GNSRewardVideoAdListener mRewardVideoAdListener = null;

	public static final String TAG = "Mediator";

	public GNSVideoMediator(Activity activity, String appId, String zoneId) {
		super(activity, appId, zoneId);
		// 広告の設定情報を取得するURLを切り替えます。
		String infoUrl;
		// Test mode is read only once, here, from the GNSEnv singleton, so it must be set before
		// the mediator is built to affect the zone info URL.
		if (GNSEnv.getInstance().getTestMode()) {
			infoUrl = GNSEnv.getInstance().getTestSdkBaseUrl();
		} else {
			infoUrl = "https://adserver.example/yie/ld/rwd";
		}
		setZoneInfoUrl(infoUrl);

		// Adapters report to the inherited mWorkerListener field, so this assignment is what
		// connects their events to the handlers below.
		mWorkerListener = new WorkerListener();
	}


	public void setRewardVideoAdListener(GNSRewardVideoAdListener rewardVideoAdListener){
		mRewardVideoAdListener = rewardVideoAdListener;
	}

	private class WorkerListener implements GNSAdaptee.GNSRewardVideoAdapteeListener {

		@Override
		public void adapterDidReceiveAd(final GNSAdaptee adapter, Object result) {
			// load allocated adnetwork success
			mLog.debug(TAG, "Video reword loading success " + adapter.getAdnetworkName());
			// Load results go to mMediator rather than to the app; the app's load callbacks come
			// from executeCallbackListener.
			mMediator.adapterDidReceiveAd(adapter);
		}

		@Override
		public void didFailToLoadAdwithError(final GNSException error) {
			// load allocated adnetwork failed
			mLog.debug(TAG, "Video reword loading failed " + error.getAdnetworkName());
			mMediator.didFailToLoadAdwithError(error);
		}

		@Override
		public void adapterDidShownAd(final GNSAdaptee adapter, final Object result) {
			// Playback started
			mLog.debug(TAG, "Video reword playback start " + adapter.getAdnetworkName());
			// The listener is checked again on the UI thread, as the app may clear it in between.
			if (mRewardVideoAdListener != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLog.i(TAG, adapter.getAdnetworkName() + ":Video reword playback start and Notify app");
						// notify reward listener
						final GNSVideoRewardData data = (GNSVideoRewardData) result;
						if (mRewardVideoAdListener != null) {
							mRewardVideoAdListener.rewardVideoAdDidStartPlaying(data);
						}
					}
				});
			}
		}

		@Override
		public void didRewardUserWithReward(final GNSAdaptee adapter, final Object result) {
			// 報酬を付与する
			mLog.debug(TAG, "Grant rewards to users " + adapter.getAdnetworkName());
			if (mRewardVideoAdListener != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLog.i(TAG, adapter.getAdnetworkName() + ":Grant rewards to users and Notify app");
						// notify reward listener
						final GNSVideoRewardData data = (GNSVideoRewardData) result;
						if (mRewardVideoAdListener != null) {
							mRewardVideoAdListener.didRewardUserWithReward(data);
						}
					}
				});
			}
		}

		@Override
		public void adapterDidCloseAd(final GNSAdaptee adapter, final Object result) {
			// When a video reword is closed
			mLog.debug(TAG, "When a video reword is closed " + adapter.getAdnetworkName());
			if (mRewardVideoAdListener != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLog.i(TAG, adapter.getAdnetworkName() + ":When a video reword is closed and Notify app");
						// notify reward listener
						final GNSVideoRewardData data = (GNSVideoRewardData) result;
						if (mRewardVideoAdListener != null) {
							mRewardVideoAdListener.rewardVideoAdDidClose(data);
						}
					}
				});
			}
		}

	}

	// 動画報酬GNSMediatorのCallback処理
	@Override
	protected void executeCallbackListener(MediatorNotifyStatus status, final GNSException error) {
		// The base handling runs first. Only SUCCESS and FAIL then produce an app callback; any
		// other status notifies nothing here.
		super.executeCallbackListener(status, error);
		// Callback success or failure
		if(status == MediatorNotifyStatus.SUCCESS){
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Loading success
					mLog.i(TAG, "Video reword load success Successful application side notification");
					if (mRewardVideoAdListener != null) {
						mRewardVideoAdListener.rewardVideoAdDidReceiveAd();
					}
				}
			});
		}else if (status == MediatorNotifyStatus.FAIL) {
			// Loading failed
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mLog.i(TAG, error.getAdnetworkName() + ":Video reword load failed Notify the application side " + error.getCode() + ":" + error.getMessage());
					// Notify the application side
					GNSVideoRewardException gnrwException = new GNSVideoRewardException(error.getAdnetworkName(), error.getCode(), error.getMessage());
					if (mRewardVideoAdListener != null) {
						mRewardVideoAdListener.didFailToLoadWithError(gnrwException);
					}
				}
			});
		}
	}
}

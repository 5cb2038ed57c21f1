/*
 * Loads and shows a VAST video ad. load() first checks the state flags, connectivity and frequency
 * capping. It then fetches the VAST tag on a worker thread and follows one wrapper AdTagURI if
 * present. Back on the main thread, it marks the ad loaded, falls back to an alternative
 * interstitial, or reports failure. show() launches GNVideoViewActivity after publishing this
 * instance as the static one, or shows the interstitial in fallback mode. The flags js_loading,
 * ad_loaded and dialog_showing gate both calls, and the interstitial's click and close callbacks
 * clear dialog_showing. Test mode, log level and geolocation are mirrored to the interstitial once
 * it exists.
 */
package jp.co.privonia.gnadsdk.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Random;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNRequest;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.internal.logreporter.GNSCrashReporter;
import jp.co.privonia.gnadsdk.interstitial.GNInterstitial;

/**
 * GNAdVideoクラス
 * <p>
 * 動画広告の読み込み、表示を行うクラスです。<br>
 * </p>
 */
public class GNAdVideo implements GNInterstitial.GNInterstitialListener, GNInterstitial.GNInterstitialDialogListener {

	private static final String TAG 		= "GNAdVideo";
	private static final String LOG_TAG 	= "GNAdSDK";

	private final GNAdLogger log;

	private final int ShowCountMax = Integer.MAX_VALUE;

	private Context context = null;
	/**
	 * True from a successful show until onButtonClick or onClose. While it is set, load refuses to
	 * start and the video path of isReady returns false.
	 */
	private boolean dialog_showing = false;
	/**
	 * True from the start of load until load_sucess or load_failed, so a second load cannot run
	 * while one is in flight.
	 */
	private boolean js_loading = false;
	private GNRequest req;
	/**
	 * Used as the enter animation in overridePendingTransition when the video activity starts.
	 */
	private int animation = 17432576;
	private GNAdVideoListener listener;

	GNInterstitial interstitial = null;
	Activity inters_activity = null;
	private int zoneidAlternative = 0;
	/**
	 * Set when the video failed and the alternative interstitial is loading; isReady and show then
	 * delegate to the interstitial. Each load resets it to false.
	 */
	private boolean isIntersMode = false;

	/**
	 * Remembered, along with levelLog and bGeoLocation, so that an interstitial created later by
	 * setAlternativeInterstitialAppID starts with the same settings.
	 */
	private boolean testMode = false;
	private int levelLog = Integer.MAX_VALUE;
	
	// ジオロケーション機能のオンオフをサーバーに伝えるためのフラグ
	private boolean bGeoLocation = false;

	// 動画終了後の自動クローズ(値はデフォルト)
	private boolean autoCloseMode = true;
	
	/**
	 * Set by load_sucess and cleared by show or load_failed. A loaded but unshown ad also blocks
	 * another load.
	 */
	private boolean ad_loaded = false;

	// 表示カウンタ関連
	private int inters_cnt = 0;
	/**
	 * Show limit, where 0 or less means unlimited. inters_rate is the percentage of loads allowed
	 * through; inters_reset is the count reset window in minutes, where 0 or less means never;
	 * last_minutes marks the window's start.
	 */
	private int inters_limit = 0;
	private int inters_rate = 100;
	private int inters_reset = 0;
	private long last_minutes = 0;
	/**
	 * Written by the load worker thread and read in the main-thread post that follows it. Cleared
	 * at the start of each load, so a stale result can't count as ready.
	 */
	private VASTXmlParser vastXml;


	/**
	 * GNAdVideoコンストラクタ<br>
	 * <p>
	 * 動画広告を生成。<br>
	 * 複数生成した場合は、show時にstatic変数の上書きが起きる為、その時点での最新のインスタンスのみ機能します。<br>
	 * </p>
	 * @param con アプリのアクティビティ、もしくはアプリケーションのコンテキスト
	 * @param appId アプリIDを設定します
	 */
	public GNAdVideo(Context con, int appId) {
		GNSCrashReporter.startCrashReporting(con);
		this.context = con;
		log = GNAdLogger.getInstance();
		log.setManifestMetaData(con);
		req = new GNRequest(log, con, appId);
		req.setSdkBaseUrlTest("");
		req.setSdkBaseUrl("https://adserver.example/yie/ld/vst");
		// The reset window for the show count starts when the object is constructed.
		last_minutes = GNUtil.getCurMinutes();
	}

	// 読み込み失敗
	private void load_failed() {
		// Both flags are cleared so that a later load can start again.
		ad_loaded = false;
		js_loading = false;
		if (getListener() != null) {
			getListener().onGNAdVideoFailedToReceiveSetting();
		}
	}

	// 読み込み成功
	private void load_sucess() {

		ad_loaded = true;
		js_loading = false;
		if (getListener() != null) {
			getListener().onGNAdVideoReceiveSetting();
		}
	}

	/**
	 * Returns true when this load must be suppressed. For example, with limit 3 and a count of 3
	 * it is capped. With rate 30, a draw of 0–99 that is 30 or more caps it, so about 70% of loads
	 * are dropped. Rate 100 never caps and rate 0 always caps.
	 */
	private boolean isCapping() {

		// カウンタオーバーフロー対策
		if (inters_cnt > Integer.MAX_VALUE-1) {
			// Once the count reaches Integer.MAX_VALUE it restarts at 0, so the increment in
			// showActivity cannot overflow it.
			inters_cnt = 0;
		}

		if (inters_reset > 0) {
			long cur_minutes = GNUtil.getCurMinutes();
			long diff_minutes = cur_minutes - last_minutes;
			// The comparison is strict. With a 60-minute reset and last_minutes 1000, the count
			// resets at minute 1061, not at 1060, and the window restarts there.
			if (diff_minutes > inters_reset) {
				inters_cnt = 0;
				last_minutes = cur_minutes;
			}
		}
		final Random rand = new Random();
		final int ran = rand.nextInt(100);
		// The count and the drawn value are handed to req before either check, so they are set
		// even when the call returns true.
		req.setIntersCnt(inters_cnt);
		req.setIntersRan(ran);

		String str = "showCount=" + inters_cnt + " showLimit=" + inters_limit + " ran=" + ran + " showRate=" + inters_rate;
		log.i(TAG, "execRandom : " + str);
		if (inters_limit > 0 && inters_cnt >= inters_limit){
			return true;
		}

		if (ran >= inters_rate){
			return true;
		}

		return false;
	}

	private void showActivity(final Activity activity, boolean auto) {

		// Replaces the package-wide instance returned by getStaticInterstitial. With several
		// GNAdVideo objects, only the one shown most recently is reachable there.
		if (!setStaticInterstitial(GNAdVideo.this)) {
			return ;
		}
		final Intent intent = new Intent();
		intent.setClass(activity, GNVideoViewActivity.class);
		// show always passes true, so the activity receives the current log priority and
		// autoCloseMode.
		if (auto) {
			intent.putExtra("log_priority", this.log.getPriority());
			intent.putExtra("autoCloseMode", autoCloseMode);
		}
		activity.startActivity(intent);
		activity.overridePendingTransition(animation, 0);

		// Counts each launched video. isCapping compares this count with inters_limit.
		inters_cnt++;
	}

	private static synchronized boolean setStaticInterstitial(GNAdVideo obj) {
		staticInterstitial = obj;
		return true;
	}
	private static GNAdVideo staticInterstitial = null;
	synchronized static GNAdVideo getStaticInterstitial() {
		return staticInterstitial;
	}

	private void setJSLoading(boolean isLoading) {
		js_loading = isLoading;
	}

	/**
	 * 設定されている動画広告リスナーを返します<br>
	 * @return 動画広告リスナー
	 */
	public GNAdVideoListener getListener() {
		return listener;
	}
	
	/**
	 * 動画広告リスナーの設定を行います<br>
	 * <p>
	 * 動画広告に関するコールバックを受け取ります。<br>
	 * <code>GNAdVideoListener</code>を参照してください。<br>
	 * </p>
	 * @param listener 広告の状態のコールバックを受け取るクラス
	 */
	public void setListener(GNAdVideoListener listener) {
		this.listener = listener;
	}

	/**
	 * GNAdVideoListener インターフェース<br>
	 * <p>
	 * 動画広告表示時にコールバックが返るメソッドを定義したインターフェース<br>
	 * </p>
	 */
	public interface GNAdVideoListener {
		/**
		 * 広告表示準備完了イベント時<br>
		 * <p>
		 * 広告を表示する準備が出来たことを通知するコールバック<br>
		 * このメソッドの実行以降、isReady()が実行可能<br>
		 * </p>
		 */
		void onGNAdVideoReceiveSetting();
		/**
		 * 広告表示準備失敗イベント<br>
		 * <p>
		 * 広告を表示する準備出来無かったことを通知するコールバック<br>
		 * </p>
		 */
		void onGNAdVideoFailedToReceiveSetting();

		/**
		 * 動画広告クローズイベント<br>
		 * <p>
		 * 動画広告がクローズされたことを通知するコールバック<br>
		 * </p>
		 */
		void onGNAdVideoClose();

		/**
		 * 広告ボタンクリックイベント<br>
		 * <p>
		 * 広告のボタンがクリックされたことを通知するコールバック<br>
		 * </p>
		 * @param index クリックされたボタンのインデックス
		 */
		void onGNAdVideoButtonClick(int index);
	}

	/**
	 * 動画広告を事前読み込みします<br>
	 * <p>
	 * 動画広告をネットワーク上から事前に読み込みます。<br>
	 * </p>
	 * @param activity loadを呼び出すActivity
	 */
	public void load(final Activity activity) {

		// Kept so that the fallback interstitial can be loaded from the main-thread post after the
		// worker finishes.
		inters_activity = activity;

		// The result is decided on the main looper, whatever thread load was called from.
		final Handler handler = new Handler(Looper.getMainLooper());

		// A new load is refused while one is running, while an ad is on screen, or while a loaded
		// ad has not yet been shown.
		if (js_loading || dialog_showing || ad_loaded) {
			log.i(TAG, "Can not double launch!");
			return;
		}
		// Set before the connectivity and capping checks. Their failure paths call load_failed,
		// which clears it and notifies the listener synchronously on the calling thread.
		setJSLoading(true);

		// Network Offline Check
		if (!GNUtil.isConnected(activity)){
			// State listener
			log.i(TAG, "No Network Connection!");
			load_failed();
			return;
		}

		// カウンタ確認
		if (isCapping()) {
			log.i(TAG, "capping in sdk.do not show video view.");
			load_failed();
			return;
		}

		isIntersMode = false;
		vastXml = null;

		/**
		 * 別スレッドでリクエスト
		 */
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// VAST tag取得
					String requestUrl = req.getVastAdTagRequestURL();
					
					log.i(TAG, "willStartLoadURL : " + requestUrl);
					
					String responseData = GNUtil.getHttp(requestUrl, 10, GNUtil.getUA(null));
					
					log.i(TAG, "didReceiveResponse : " + responseData);
					if(responseData != null && !responseData.isEmpty()){
						vastXml = new VASTXmlParser(context, responseData);
						
						// Without a wrapper, the first response itself holds the media file.
						if(!vastXml.hasWrapper()){
							log.i(TAG, "Direct VAST xml response.");
							
						}else{
							// AdTagURIで遷移
							String adTagURIText = vastXml.getAdTagURI();
							
							log.i(TAG, "AdTagURI         : " + adTagURIText);
							
							// Only the first occurrence of each bracketed placeholder is replaced,
							// by the encoded package and app names from req. The brackets are
							// escaped because replaceFirst takes a regex.
							adTagURIText = adTagURIText.replaceFirst("\\[app_ID\\]", req.getEncodePkgName());
							adTagURIText = adTagURIText.replaceFirst("\\[app_name\\]", req.getEncodeApName());
							
							log.i(TAG, "willStartLoadURL : " + adTagURIText);
							
							String wrapperResData = GNUtil.getHttp(adTagURIText, 10, GNUtil.getUA(null));
							
							log.i(TAG, "didReceiveResponse : " + wrapperResData);
							
							// If the wrapper fetch returns nothing, vastXml keeps only the wrapper
							// document, and the media URL lookup below decides the outcome.
							if(wrapperResData != null && !wrapperResData.isEmpty()){
								VASTXmlParser wrapperXml = new VASTXmlParser(context, wrapperResData);
								vastXml.setWrapper(wrapperXml);
								log.i(TAG, "Passback xml response.");
							}
						}
					}
					
				} catch (Exception e) {
					// Any exception falls through to the post below, so the main thread still
					// decides between success, fallback and failure using whatever vastXml holds.
					Log.d("TAG", "error:" + e.getStackTrace());
					log.w(TAG, "Failed load video Ad tag.");
				}
				
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						String videoUrl = "";
						
						if(vastXml != null){
							videoUrl = vastXml.getMediaFileUrl();
						}
						// A null or empty media URL counts as a failed video load.
						if(videoUrl == null || videoUrl.isEmpty()){
							// 動画広告取得失敗
							if (interstitial != null && zoneidAlternative > 0) {
								log.i(TAG, "load alternative interstitial Ad tag.");
								isIntersMode = true;
								interstitial.load(inters_activity);
							}else{
								log.w(TAG, "Failed load video Ad tag.");
								load_failed();
							}
						}else{
							log.i(TAG, "VideoAd: " + videoUrl);
							load_sucess();
						}
					}
				});
			}
		}).start();

	}

	/**
	 * 動画広告の読み込み、準備が整っているかを判断します<br>
	 * <p>
	 * 動画広告の読み込み、準備が整っているかを判断します。<br>
	 * <code>load</code>実行後のコールバックで<code>onGNAdVideoReceiveSetting()</code>が返るまでは<code>true</code>は返却されません。<br>
	 * </p>
	 * @return true:読み込み済み false:未だの場合
	 */
	public boolean isReady() {

		if (isIntersMode) {
			// The interstitial is non-null here, because isIntersMode is set only on the branch
			// that checked it.
			return interstitial.isReady();
		}
		if (vastXml != null && !js_loading && !dialog_showing && ad_loaded) {
			return true;
		}
		return false;
	}
	
	/**
	 * 読み込まれた動画広告を表示します<br>
	 * <p>
	 * 読み込まれた動画広告を表示します。<br>
	 * </p>
	 * @param activity show()を呼び出すActivity
	 * @return 広告を表示した場合true
	 */
	public boolean show(Activity activity) {

		boolean bRet = false;

		if (isIntersMode) {
			// 動画広告取得失敗
			if (interstitial.isReady()) {
				bRet = interstitial.show(activity);
				if(bRet == true){
					// Clearing ad_loaded and setting dialog_showing blocks another load until
					// onButtonClick or onClose resets the flag.
					ad_loaded = false;
					setDialogShowing(true);
				}
			}
			else{
				log.i(TAG, "Ad not Ready!");
			}

		}else{
			if (vastXml != null && !js_loading && !dialog_showing && ad_loaded) {
				
				// State is updated before the activity starts, so a repeated show call returns
				// false.
				ad_loaded = false;
				setDialogShowing(true);
				bRet = true;
				showActivity(activity, true);

			}
			else{
				log.i(TAG, "Ad not Ready!");
			}
		}

		return bRet;
	}
	
	/**
	 * 広告表示割合を変更します（デフォルト100）<br>
	 * <p>
	 * 0から100までの整数で、指定した割合でload時に読み込みを行います。(0なら必ず非表示、100なら必ず表示)<br>
	 * </p>
	 * @param interval 広告表示の割合(0～100)
	 */
	public void setShowRate(int interval) {
		// Not clamped: 100 or more never caps by rate, and 0 or less always caps.
		inters_rate = interval;
	}

	/**
	 * 表示回数のリセット時間を変更します（分：デフォルト0=リセットしない）<br>
	 * <p>
	 * setShowResetは、表示回数をリセットするまでの時間(分)です。<br>
	 * </p>
	 * @param minutes リセット時間(分)
	 */
	public void setShowReset(int minutes) {
		inters_reset = minutes;
	}

	/**
	 * 表示回数の上限を変更します（回：デフォルト0=無制限）<br>
	 * <p>
	 * setShowLimitは、表示回数の上限です。<br>
	 * <strong>※リセットを併用する場合は、{@link #setShowReset(int) setShowReset()}でリセット分を指定してください。</strong>
	 * </p>
	 * @param count 表示回数
	 */
	public void setShowLimit(int count) {
		inters_limit = count;
	}

	/**
	 * 自動クローズ機能の有無を切り替えます。<br>
	 * <p>
	 * setAutoCloseModeは、CM表示終了後の自動クローズ機能の切り替えです。<br>
	 * </p>
	 * @param autoCloseMode 自動クローズ機能オフ:false オン:true
	 */
	public void setAutoCloseMode(boolean autoCloseMode) {
		this.autoCloseMode = autoCloseMode;
	}
	
	/**
	 * 動画広告が取得できなかった場合に読み込む代替インタースティシャル広告のZoneIDを設定します。
	 *
	 * @param alternateZoneId 代替インタースティシャル広告のZoneID<br>
	 */
	public void setAlternativeInterstitialAppID(int alternateZoneId) {
		zoneidAlternative = alternateZoneId;

		// Each call builds a new interstitial with this object as both listeners, copying the
		// current test mode, log level and geolocation. The test base URL is not copied, so
		// setTestSdkBaseUrl reaches the interstitial only if it is called after this.
		interstitial = new GNInterstitial(this.context, alternateZoneId);
		interstitial.setListener(this);
		interstitial.setDialoglistener(this);

		interstitial.setTestMode(testMode);
		interstitial.setLogPriority(levelLog);
		interstitial.setGeoLocationEnable(bGeoLocation);

	}

	@Override
	public void onButtonClick(int index) {

		if (getListener() != null) {
			getListener().onGNAdVideoButtonClick(index);
		}
		
		setDialogShowing(false);
	}

	@Override
	public void onClose() {

		if (getListener() != null) {
			getListener().onGNAdVideoClose();
		}

		setDialogShowing(false);
	}

	@Override
	public void onReceiveSetting() {

		// Interstitial load results are posted to the main thread, where the video load results
		// are also handled.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				load_sucess();
			}
		});
	}

	@Override
	public void onFailedToReceiveSetting() {

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				load_failed();
			}
		});
	}

	/**
	 * 動画広告のトランジションアニメーションを切り替えます。<br>
	 *
	 * @param animationId トランジションアニメーションのID(標準値：17432576)
	 */
	public void setAnimation(int animationId) {
		this.animation = animationId;
	}

	/**
	 * 現在設定されているトランジションアニメーションのIDを返します。<br>
	 * @return 設定されているアニメーションID
	 */
	public int getAnimation() {
		return this.animation;
	}

	/**
	 * 動画広告のZoneIDを設定します。<br>
	 * @param zoneId 設定するZoneID
	 */
	public void setAppID(int zoneId) {
		// The zone id goes into req, which builds the VAST tag URL. It does not change the
		// alternative interstitial's zone.
		req.setZoneID(zoneId);
	}

	/**
	 * ジオロケーションの有効無効を設定します。
	 * @param isLocationEnable 位置の取得機能を使用する場合はtrue、取得しない場合はfalseをセット
	 */
	public void setGeoLocationEnable(boolean isLocationEnable){
		bGeoLocation = isLocationEnable;
		req.setGeoLocationEnable(isLocationEnable);
		if (interstitial != null) {
			interstitial.setGeoLocationEnable(isLocationEnable);
		}
	}

	public void setDialogShowing(boolean flag) {
		dialog_showing = flag;
	}

	protected VASTXmlParser getVastXml(){
		return vastXml;
	}
	
	/**
	 * ログレベルを設定します
	 * @param priority ログレベル
	 */
	public void setLogPriority(int priority) {
		levelLog = priority;
		log.setPriority(priority);

		if (interstitial != null) {
			interstitial.setLogPriority(priority);
		}
	}
	
	/**
	 * 
	 * <p><strong>SDKをテストモードとするかどうかを設定します。</strong></p>
	 * @param flag テストモードの場合true
	 */
	public void setTestMode(boolean flag){
		testMode = flag;
		req.setTestMode(flag);
		if(interstitial != null){
			interstitial.setTestMode(flag);
		}
	}

	/**
	 * 
	 * <p><strong>テスト接続用のサーバーbaseURLを設定します。</strong></p>
	 */
	public void setTestSdkBaseUrl(String url){
		req.setTestSdkBaseUrl(url);
		if(interstitial != null){
			interstitial.setTestSdkBaseUrl(url);
		}
	}
}

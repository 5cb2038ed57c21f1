/*
 * Fetches an interstitial ad tag from the SDK server on a background thread, applies the
 * frequency-capping settings returned with it, and shows it in GNInterstitialActivity. The
 * activity reaches the ad through a static instance and a single static GNWebView. Callers run
 * load, wait for onReceiveSetting or check isReady, then call show. The flags js_loading,
 * ad_loaded and dialog_showing reject calls made out of that order. With preload on, the tag is
 * loaded into the web view and success is reported through the GNWebView load listener; otherwise
 * it is loaded when shown. Without a network connection, a tag set by setDefaultHtml stands in for
 * the fetched one.
 */
package jp.co.privonia.gnadsdk.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.net.URLDecoder;
import java.util.Random;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNRequest;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.internal.logreporter.GNSCrashReporter;
import jp.co.privonia.gnadsdk.video.GNAdVideo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GNInterstitial implements GNWebView.GNInterstitialLoadEventListener {

	private static final String LOG_TAG = "GNAdSDK";
	private static final String TAG = "GNInterstitial";
	private static GNInterstitial staticInterstitial = null;
	/**
	 * Shared by every instance and by the activity; resetGNWebView replaces it for all of them.
	 */
	protected static GNWebView intersView = null;
	private Context mContext;
	private GNInterstitialListener listener;
	private GNInterstitialDialogListener dialoglistener;
	private final GNAdLogger log;
	private final int ShowCountMax = Integer.MAX_VALUE;
	private boolean dialog_showing = false;
	private boolean js_loading = false;
	private int animation = android.R.anim.fade_in;
	private boolean ad_loaded = false;
	private GNRequest req;
	private String tag = null;
	private String default_html = null;
	private int inters_cnt = 0;
	/**
	 * Zero means no count limit.
	 */
	private int inters_limit = 0;
	/**
	 * Percentage of loads let through. The draw is 0–99, so 100 never caps by rate.
	 */
	private int inters_rate = 100;
	/**
	 * Minutes after which the count resets; zero disables the reset.
	 */
	private int inters_reset = 0;
	/**
	 * When true, load proceeds even if isCapping reports a cap.
	 */
	private boolean inters_btn = false;
	private boolean is_preload = false;
	private long last_minutes = 0;


	/**
	 * Offline fallback. With preload on, success waits for the web view's load callbacks;
	 * otherwise success is reported at once. Without a default tag the load fails.
	 */
	private void load_default_html() {
		
		if(default_html != null){
			log.i(TAG, "load default html tag.");
			tag = default_html;
			if(is_preload){
				intersView.setTag(tag);
    			intersView.setLoadListener(this);
				intersView.loadTag();
			}else{
				load_sucess();
			}
		}else{
			log.w(TAG, "Failed load default html tag! please set default html tag!");
			load_failed();
		}
	}
	/**
	 * Both outcomes clear js_loading so load can run again. Success also sets ad_loaded, which
	 * blocks load until show consumes the ad.
	 */
	private void load_failed() {
		ad_loaded = false;
		js_loading = false;
		if(getListener() != null) {
			getListener().onFailedToReceiveSetting();
		}
	}
	private void load_sucess() {
		ad_loaded = true;
		js_loading = false;
		if(getListener() != null) {
			getListener().onReceiveSetting();
		}
	}
	/**
	 * Resets the count once more than inters_reset minutes have passed; for example, with reset 60
	 * and last 1000, a current value of 1061 resets it. The load is capped when (limit > 0 and
	 * count ≥ limit) or the draw is ≥ rate, since && binds first. With rate 30, draws 30–99 cap,
	 * which is 70% of loads. The count and draw are also passed to req.
	 */
	private boolean isCapping() {
		if(inters_cnt > Integer.MAX_VALUE -1){
			inters_cnt = 0;
		}
		
		long cur_minutes = 0;
		// Short-circuiting means the current minute is read only when a reset interval is set.
		if(inters_reset > 0 && (cur_minutes=GNUtil.getCurMinutes()) - last_minutes > inters_reset) {
			inters_cnt = 0;
			last_minutes = cur_minutes;
		}
		
		int ran = new Random().nextInt(100);
		req.setIntersCnt(inters_cnt);
		req.setIntersRan(ran);
		String msg = "";
		msg = "showCount=" + inters_cnt +
				" showLimit=" + inters_limit +
				" ran=" + ran +
				" showRate=" + inters_rate;
		log.i(TAG, "execRandom : " + msg);
		if(inters_limit > 0 && inters_cnt >= inters_limit || ran >= inters_rate) {
			return true;
		}else{
			return false;
		}
	}

    /**
     * The static instance is published before the activity starts so the activity can fetch it
     * through getStaticInterstitial. Without preload, the tag is loaded into the web view only
     * after the activity is launched.
     */
    private void showActivity(Activity activity, boolean intentLogPriority) {
    	
    	if (setStaticInterstitial(this)) {
	    	Intent intent = new Intent();
	        intent.setClass(activity, GNInterstitialActivity.class);
	        if (intentLogPriority) {
	        	intent.putExtra("log_priority", log.getPriority());
	        }
		    activity.startActivity(intent);
			activity.overridePendingTransition(animation, 0);
			if(!is_preload){
				intersView.setTag(tag);
				intersView.loadTag();
			}
    	}
    }

	private static synchronized boolean setStaticInterstitial(GNInterstitial inters) {
		staticInterstitial = inters;
		return true;
	}

	public static synchronized GNInterstitial getStaticInterstitial() {
		return staticInterstitial;
	}

	public static synchronized GNWebView getStaticIntersView() {
		return intersView;
	}
	
	public void resetGNWebView() {
		intersView = null;
		intersView = new GNWebView(mContext, log, null, null);
	}

	/**
	 * last_minutes starts at construction time, so the first reset window counts from here.
	 */
	public GNInterstitial(Context context, int site_id) {

		GNSCrashReporter.startCrashReporting(context);

		mContext = context;
		log = GNAdLogger.getInstance();
		log.setManifestMetaData(context);
		req = new GNRequest(log, context, site_id);
		req.setSdkBaseUrlTest("");
		req.setSdkBaseUrl("https://sdk-base.example/yie/ld/ms");
		last_minutes = GNUtil.getCurMinutes();
		is_preload = false;
		resetGNWebView();
	}

	public void setLogPriority(int priority) {
		log.setPriority(priority);
	}

	public void setDefaultHtml(String html) {
		default_html = html;
	}

	public void load(Activity activity) {
		if(js_loading || dialog_showing || ad_loaded) {
			log.i(TAG, "Cannot double launch!");
			return;
		}
		// A view still attached to a parent from an earlier show is replaced with a fresh one.
		if(((FrameLayout)intersView).getParent() != null) {
			resetGNWebView();
		}

		// Set before the offline and capping checks so that a second call is rejected while this
		// one is pending.
		js_loading = true;

		if(GNUtil.isConnected(activity) == false) {
			load_default_html();
			return;
		}
		// inters_btn holds the value from the previous server response.
		if(isCapping() && !inters_btn) {
			log.i(TAG, "capping in sdk.do not get interstitial tag.");
			load_failed();
			return;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread( new Runnable() {
			@Override
			public void run() {
				try {
					// Cleared first so that a failed fetch or parse ends in load_failed.
					tag = "";
					String req_url = req.getIntersAdTagRequestURL();
					log.i(TAG, "willStartLoadURL : " + req_url);

					String response = GNUtil.getHttp(req_url, 10, GNUtil.getUA(null));
					log.i(TAG, "didReceiveResponse : " + response);
					if(response != null) {
						JSONObject con = new JSONObject(response);
						JSONArray ads = con.getJSONArray("ads");

						if(ads.length() > 0) {
							JSONObject jHd = ads.getJSONObject(0);
							// A tag that can't be decoded leaves tag empty, which fails the load.
							tag = URLDecoder.decode(jHd.getString("js_tag"), "UTF-8");
							log.i(TAG, "js_tag : " + tag);

							// Each setting is read separately, so a missing key keeps the earlier
							// value and does not stop the others.
							try {
								inters_cnt = jHd.getInt("inters_cnt");
								req.setIntersCnt(inters_cnt);
							} catch (JSONException e) {
							}

							try {
								inters_limit = jHd.getInt("inters_limit");
							} catch (JSONException e) {
							}

							try {
								inters_rate = jHd.getInt("inters_rate");
							} catch (JSONException e) {
							}

							try {
								inters_reset = jHd.getInt("inters_reset");
							} catch (JSONException e) {
							}

							try {
								inters_btn = jHd.getBoolean("inters_btn");
							} catch (JSONException e) {
							}
							
							try {
								is_preload = jHd.getBoolean("preload");
							} catch (JSONException e) {
							}
						}
					}
				} catch (Exception e) {
					log.w(TAG,
							"Invalid banner INVALID_BANNER_DATA.[W002]."
									+ e.toString());
				}
				// Posted whatever the outcome, so the result is always reported on the main
				// thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(tag.length() == 0) {
							load_failed();
						}else{
							if(is_preload){
								intersView.setTag(tag);
				    			intersView.setLoadListener(GNInterstitial.this);
								intersView.loadTag();
							}else{
								load_sucess();
							}
						}
					}
				});
			}
		}).start();
	}

	public boolean isReady() {
		return (!js_loading && !dialog_showing && ad_loaded);
	}

	/**
	 * Clears ad_loaded so each loaded ad is shown once. dialog_showing then blocks load until
	 * setDialogShowing(false) is called.
	 */
	public boolean show(Activity activity) {
		log.i(TAG, "show");
		boolean isShowing = false;
		if(js_loading || dialog_showing || !ad_loaded) {
			log.i(TAG, "Ad not Ready!");
			return false;
		}
		setDialogShowing(true);
		ad_loaded = false;

    	showActivity(activity, true);

		isShowing = true;
		return isShowing;
	}

	public void setTestMode(boolean bTest) {
		req.setTestMode(bTest);
	}

	public void setTestSdkBaseUrl(String url) {
		req.setTestSdkBaseUrl(url);
	}

	public GNInterstitialListener getListener() {
		return listener;
	}

	public void setListener(GNInterstitialListener listener) {
		this.listener = listener;
	}

	public GNInterstitialDialogListener getDialoglistener() {
		return dialoglistener;
	}

	public void setDialoglistener(GNInterstitialDialogListener listener) {
		this.dialoglistener = listener;
	}

	public int getAnimation() {
		return animation;
	}
	public void setAnimation(int animation) {
		this.animation = animation;
	}

	public void setGeoLocationEnable(boolean isEnable) {
		req.setGeoLocationEnable(isEnable);
	}

	/**
	 * Mirrored to the listener when it is a GNAdVideo.
	 */
	public void setDialogShowing(boolean v) {
		dialog_showing = v;
		
		if(listener!=null && listener instanceof GNAdVideo){
			((GNAdVideo)listener).setDialogShowing(v);
		}
	}

	public boolean isDialogShowing() {
		return dialog_showing;
	}

	public void setJSLoading(boolean v) {
		js_loading = v;
	}

	public boolean isJSLoading() {
		return js_loading;
	}
	





	public interface GNInterstitialListener {
		public void onReceiveSetting();
		public void onFailedToReceiveSetting();
	}
	public interface GNInterstitialDialogListener {
		public void onButtonClick(int button);
		public void onClose();
	}
	/**
	 * Called through the web view load listener set during preload, and switched to the main
	 * thread before reporting.
	 */
	@Override
	public void onInterstitialReceiveAd() {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				load_sucess();
			}
		});
	}
	@Override
	public void onInterstitialFailReceiveAd(int errorCode, String message) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				load_failed();
			}
		});
	}
}

/*
 * Shows rotating banner ads in a fixed-ratio frame and drives their loading, rotation, viewability
 * tracking and click handling. The constructor stacks four children: a transparent backing layer,
 * the GNAdPager that renders banners, a transparent veil that catches touches, and a hidden close
 * button. Request parameters are collected into a GNAdLoader, and startAdLoop triggers a load
 * whose result comes back through loadFinished or loadFailed. A GNSInViewCheck reports whether the
 * ad is on screen, and onChangeInView starts or stops the rotation loop to match. Window focus
 * (API 18+) or screen broadcasts and window visibility (older APIs) pause and resume that check,
 * but only after onReceiveAd has set loadComplteflg.
 */
package jp.co.privonia.gnadsdk.banner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.internal.inview.GNSInViewCheck;
import jp.co.privonia.gnadsdk.internal.inview.GNSInViewCheckListener;
import jp.co.privonia.gnadsdk.internal.logreporter.GNSCrashReporter;

/**
 * The view registers itself as the callback for web view events, loader results, location updates,
 * veil touches and in-view changes, so each of those paths ends in one of the methods below.
 */
public class GNAdView extends FrameLayout implements GNAdWebView.GNAdWebViewEventListener, GNAdLoadEventListener, LocationListener, View.OnTouchListener, GNSInViewCheckListener {

	private static final String TAG = "GNAdView";
	public static final int REQUEST_AD_COUNT_FIRST = 2;
	private static final String SHARED_PREF_ID = "__GNAdSDK__";
	private static final String SHARED_PREF_TERMINAL_ID_KEY = "TerminalId";
	private static final String LOG_TAG = "GNAdSDK";
	private static final int FLING_LIMIT_SPEED = 0;
	/**
	 * These two values and IS_VIDEO are passed unchanged to the GNSInViewCheck constructor in
	 * startGNInViewCheck.
	 */
	private final static int MINSIZE_PROPORTION = 50; // Minimum display area ratio
	private static final int INVIEW_IMP_OCCURRENCE_SECONDS = 1; // InView Time sec
	private static final Boolean IS_VIDEO = true;

	private final GNAdLogger log;				// Log output
	/**
	 * Counts consecutive failed loads; loadFinished resets it to 0, and loadFailed slows the loop
	 * at 3 and stops it at 5 or more.
	 */
	private int nLoadErrors = 0;			// Number of load errors
	protected GNAdEventListener listener = null;	// Ad status callback Listener
	protected final GNAdLoader loader;				// Advertising data loading function to the server
	protected final GNAdPager pager;				// Browser management class
	/**
	 * Added after the pager, so it draws above it and receives the touches; its touch listener is
	 * attached only after a successful render in loadFinished.
	 */
	protected View veilView = null;
	protected FrameLayout prepareView = null;
	private boolean trackingTerminalEnabled = false;
	private final GNTouchType touchType;
	protected final GNAdSize adSize;
	private boolean geoLocationEnable = false;
	private boolean geoLocationUpdated = false;
	private LocationManager locationManager = null;
	protected GestureDetector gestureDetector = null;
	protected GNAdViewRequest adRequest = null;
	private Bundle requestExtra;
	/**
	 * Set when the internal browser is launched; the next VISIBLE window visibility reports the
	 * browser as terminated and clears it.
	 */
	boolean bannerTapped = false;
	/**
	 * Null whenever no check is running; start and stop use this as their guard, so repeated calls
	 * do nothing.
	 */
	private GNSInViewCheck gnInViewCheck;

	/**
	 * Makes showBannerWithSize call renderAd only on its first valid call.
	 */
	private boolean imped = false; //Display completion of one time
	/**
	 * Set only in onReceiveAd; until then resume and pause do nothing.
	 */
	private boolean loadComplteflg = false;

	/**
	 * Lets the screen receiver accept ACTION_USER_PRESENT after it has handled a screen-off, even
	 * though viewVisibility is then GONE.
	 */
	private Boolean windowOFFStatus = false;
	/**
	 * Last window visibility seen by onWindowVisibilityChanged, compared against the new value
	 * before being overwritten.
	 */
	private int viewVisibility = GONE;
	private Boolean isRegisteredScreenReceiver = false;

	private ViewTreeObserver viewTreeObserver;
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	private ViewTreeObserver.OnWindowFocusChangeListener windowFocusChangeListener;
	/**
	 * True after the app calls stopAdLoop, so onChangeInView will not restart a loop the app
	 * stopped; startAdLoop clears it.
	 */
	private boolean isForceStopAdLoop = false;
	/**
	 * Copied into the loader at the start of every load, so a change applies from the next
	 * request.
	 */
	private boolean isUsingMediation;

	private FrameLayout.LayoutParams mCloseButtonParam;
	private ImageButton mCloseButton;


	public GNAdView(Context context, GNAdSize adSize)  {
		// Defaults the touch type to TAP_AND_FLICK.
		this(context, adSize, GNTouchType.TAP_AND_FLICK);
	}

	/**
	 * adSize and touchType must be non-null or an IllegalArgumentException is thrown; the gesture
	 * detector is built before these checks.
	 */
	public GNAdView(Context context, GNAdSize adSize, GNTouchType touchType) throws IllegalArgumentException {
		super(context);

		gestureDetector = new GestureDetector(context, new GestureListener());

		if (adSize == null) {
			throw new IllegalArgumentException("Please set adSize argument.[E001]");
		}
		if (touchType == null) {
			throw new IllegalArgumentException("Please set touchType argument.[E002]");
		}

		// Crash reporting is started before the logger and loader are created.
		GNSCrashReporter.startCrashReporting(context);

		this.log = GNAdLogger.getInstance();
		this.log.setManifestMetaData(context);

		this.adSize = adSize;
		this.touchType = touchType;

		//Set the width and height of GNAdView
		this.setLayoutParams(new LayoutParams(GNUtil.convertDpToPxInt(adSize.getWidth(), context),
				GNUtil.convertDpToPxInt(adSize.getHeight(), context)));

		// Create an ad data loader
		this.loader = new GNAdLoader(log, context);

		// The pager is handed this view for its callbacks, which route web page requests to
		// onShowWebPage.
		pager = new GNAdPager(this.getContext(), log, this, adSize, this);

		// Parameters required to load advertising data
		setAppInfo(context);

		//Cover
		this.prepareView = new FrameLayout(this.getContext());
		// Children are added in drawing order: backing layer, pager, veil, then close button, so
		// the close button sits above the touch-catching veil.
		this.prepareView.setBackgroundColor(Color.TRANSPARENT);
		this.addView(this.prepareView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		//Banner
		this.addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		//View flick occurrence form
		this.veilView = new View(this.getContext());
		this.veilView.setBackgroundColor(Color.TRANSPARENT);
		this.addView(this.veilView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		// On API 18+ window focus drives resume and pause; on older versions a screen on/off
		// receiver does, and clearAdView undoes whichever branch ran here.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			viewTreeObserver = this.getViewTreeObserver();
			windowFocusChangeListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
				@Override
				public void onWindowFocusChanged(boolean hasFocus) {
					log.i(TAG, "onWindowFocusChanged: " + hasFocus);
					if (hasFocus) {
						resume();
					} else {
						pause();
					}
				}
			};
			viewTreeObserver.addOnWindowFocusChangeListener(windowFocusChangeListener);
		} else {
			registerScreenBroadcastReceiver();
		}

		//Create Close with an X Button
		mCloseButton = new ImageButton(context);
		mCloseButton.setId(generateViewId());
		mCloseButton.setBackgroundColor(Color.TRANSPARENT);
		mCloseButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mCloseButton.setImageBitmap(GNBannerIcon.getBitmapClose());
		mCloseButton.setVisibility(View.GONE);
		this.addView(mCloseButton);
		// Closing notifies onAdHidden, then stopAdLoop sets the forced-stop flag so in-view
		// changes cannot restart rotation, and the view is released and hidden.
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onAdHidden(GNAdView.this);
				}
				stopAdLoop();
				clearAdView();
				setVisibility(View.GONE);
			}
		});
	}

	private void startLocationManager() {
		// Does nothing unless geolocation was enabled; the coarse permission is tried first and
		// the fine one only if coarse is denied.
		if (this.geoLocationEnable) {
			Context context = GNAdView.this.getContext();
			int permissionCheck = PackageManager.PERMISSION_DENIED;
			PackageManager PM = context.getPackageManager();
			String packageName = context.getApplicationContext().getPackageName();
			permissionCheck = PM.checkPermission("android.permission.ACCESS_COARSE_LOCATION", packageName);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				permissionCheck = PM.checkPermission("android.permission.ACCESS_FINE_LOCATION", packageName);
			}
			
			if (permissionCheck == PackageManager.PERMISSION_GRANTED ) {
				locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
				// A cached network fix, when present, is applied at once so the next request can
				// carry it before any update arrives.
				Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location != null) {
					onLocationChanged(location);
				}
		    	// Network updates are asked for at most every 30 minutes (the minTime argument is
		    	// in milliseconds) or after 100 metres of movement; executeStopAdLoop removes
		    	// them.
		    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000*60*30, 100.0f, GNAdView.this);
			}
		}
	}

	/**
	 * Synchronized and idempotent: a second call while a check exists returns at once, so only one
	 * timer runs.
	 */
	private synchronized void startGNInViewCheck() {

		if(gnInViewCheck != null){
			return;
		}

		log.i(TAG, "Start GNInView check");
		gnInViewCheck = new GNSInViewCheck(getContext(), this, log, MINSIZE_PROPORTION, INVIEW_IMP_OCCURRENCE_SECONDS, IS_VIDEO);

		if(this.gnInViewCheck.getInViewCheckListener() == null){
			gnInViewCheck.setInViewCheckListener(this);
		}

		this.gnInViewCheck.startInViewCheckTimer();
	}

	/**
	 * Clears the field after stopping the timer and detaching the listener, so the next start
	 * builds a fresh checker.
	 */
	private synchronized void stopGNInViewCheck() {

		if(gnInViewCheck == null){
			return;
		}

		log.i(TAG, "Stop GNInView check");

		this.gnInViewCheck.stopInViewCheckTimer();

		if(this.gnInViewCheck.getInViewCheckListener() != null){
			gnInViewCheck.removeInViewCheckListener();
		}
		this.gnInViewCheck = null;
	}

	/**
	 * The flag keeps the receiver from being registered twice.
	 */
	private synchronized void registerScreenBroadcastReceiver(){
		if(!isRegisteredScreenReceiver) {
			log.i(TAG, "registerScreenBroadcastReceiver");
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			this.getContext().registerReceiver(mScreenReceiver, filter);
			isRegisteredScreenReceiver = true;
		}
	}

	/**
	 * A failed unregister is only logged, and the flag is cleared either way so a later register
	 * can run.
	 */
	private synchronized void unregisterScreenBroadcastReceiver(){
		if(isRegisteredScreenReceiver) {
			log.i(TAG, "unregisterScreenBroadcastReceiver");
			try {
				this.getContext().unregisterReceiver(mScreenReceiver);
			}catch(Exception e){
				log.i(TAG, "Failed to unregister broadcast recipient in screen.");
			}
			isRegisteredScreenReceiver = false;
		}
	}

	private void clearAdViewParent(){
		ViewParent viewParent = this.getParent();
		if (viewParent != null) {
			((ViewGroup)viewParent).removeView(this);
		}
	}

	/**
	 * Screen events are ignored unless the view was visible or a screen-off was already handled.
	 * Example on an old API: with the view visible, screen off fakes GONE and pauses; unlocking
	 * then passes the gate through windowOFFStatus and fakes VISIBLE, which resumes.
	 */
	private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log.i(TAG, "windowOFFStatus: " + windowOFFStatus);
			log.i(TAG, "viewVisibility: " + viewVisibility);
			log.i(TAG, "intent: " + intent);
			if ( !(windowOFFStatus || viewVisibility == View.VISIBLE)|| intent == null) {
				return;
			}

			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				onWindowVisibilityChanged(View.GONE);
				windowOFFStatus = true;
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
					onWindowVisibilityChanged(View.VISIBLE);
					windowOFFStatus = false;
				}
			}
		}
	};


	// ----- Parameter setting method
	/**
	 * Request information settings (terminal ID, application, UA, language, carrier, model).
	 *
	 * @param context
	 */
	protected void setAppInfo(Context context) {
		// The terminal key is set here if tracking is already enabled, else by
		// setTrackingTerminalEnabled(true) later.
		if (isTrackingTerminalEnabled()) {
			loader.setTerminalKey(generateUniqueID());
		}

		// Application ID (package name URL encoded)
		String packageName = context.getApplicationContext().getPackageName();
		// Every value below except the raw UA and the carrier is URL-encoded as UTF-8, with an
		// empty string used if encoding fails.
		String apId;
		try {
			apId = URLEncoder.encode(packageName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			apId = "";
		}
		this.setApId(apId);

		// Application name(URL encoded)
		String apName = "";
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;
		try {
		    ai = pm.getApplicationInfo(packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		// Without application info, the last package segment is used as the name, e.g.
		// "com.example.app" gives "app".
		if (ai != null) {
		    apName = (String) pm.getApplicationLabel(ai);
		} else if (packageName != null && packageName.length() > 0) {
			apName = packageName.substring(packageName.lastIndexOf('.') + 1);
		}
		try {
			apName = URLEncoder.encode(apName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			apName = "";
		}
		this.setApName(apName);

		//Set UA
		String ua = GNUtil.getUA(context.getApplicationContext());
		// The loader gets the raw UA here and the encoded copy through setUa below.
		this.loader.setUaStr(ua);
		try {
			ua = URLEncoder.encode(ua, "utf-8");
		} catch (UnsupportedEncodingException e) {
			ua = "";
		}
		this.setUa(ua);

		// Set language(URL encoded)
		String lan = GNUtil.getLocale(context).getLanguage();
		try {
			lan = URLEncoder.encode(lan, "utf-8");
		} catch (UnsupportedEncodingException e) {
			lan = "";
		}
		this.setLan(lan);

		// Carrier name
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		String carrier = telephonyManager.getSimOperator();
		this.setCarrier(carrier);

		// Model name(URL encoded)
		String modelName = Build.MODEL;
		try {
			modelName = URLEncoder.encode(modelName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			modelName = "";
		}
		this.setModelName(modelName);
    }

	/**
	 * Returns the same random UUID on every call: the first call creates it and stores it with a
	 * synchronous commit, and later calls read it back.
	 */
	protected String generateUniqueID() {
		 SharedPreferences sharedPref = this.getContext().getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);

		String id;

		 if (sharedPref.contains(SHARED_PREF_TERMINAL_ID_KEY)) {
			 id = sharedPref.getString(SHARED_PREF_TERMINAL_ID_KEY, null);
		 } else {
			String uuid = UUID.randomUUID().toString();
			id = uuid;
			sharedPref.edit().putString(SHARED_PREF_TERMINAL_ID_KEY, uuid).commit();
		 }

		 return id;
	}

	/**
	 * @return Whether to send a pseudo terminal ID in advertising data requests.
	 */
	public boolean isTrackingTerminalEnabled() {
		return trackingTerminalEnabled;
	}

	/**
	 * @param trackingTerminalEnabled Whether to send a pseudo terminal ID in advertising data requests.
	 */
	public void setTrackingTerminalEnabled(boolean trackingTerminalEnabled) {
		// Enabling generates or reuses the stored ID and gives it to the loader at once.
		this.trackingTerminalEnabled = trackingTerminalEnabled;
		if (trackingTerminalEnabled) {
			loader.setTerminalKey(generateUniqueID());
		}
	}

	/**
	 * @return Ad size
	 */
	public GNAdSize getAdSize(){
		return adSize;
	}

	/**
	 * @return Touch type
	 */
	public GNTouchType getTouchType(){
		return touchType;
	}

	// ----- Developers to set the acquired parameters
	public void setAppId(String appId) {
		// This setter and the getters and setters below keep nothing in this view; each forwards
		// to the loader.
		this.loader.setAppId(appId);
	}

	public String getAppId() {
		return this.loader.getAppId();
	}

	public void setGeneration(int generation) {
		this.loader.setGeneration(generation);
	}

	public int getGeneration() {
		return this.loader.getGeneration();
	}

	public void setGender(int gender) {
		this.loader.setGender(gender);
	}

	public int getGender() {
		return this.loader.getGender();
	}

	public void setLocale(String locale) {
		this.loader.setLocale(locale);
	}

	public String getLocale() {
		return this.loader.getLocale();
	}

	public void setLocation(String location) {
		this.loader.setLocation(location);
	}

	public String getLocation() {
		return this.loader.getLocation();
	}

	public void setLogPriority(int priority) { log.setPriority(priority); }

	public int getLogPriority() { return log.getPriority(); }

	protected GNAdLogger getLogger() { return log; }

	// ----- Parameters acquired internally.
	protected void setApId(String apId) {
		this.loader.setApId(apId);
	}

	protected String getApId() {
		return this.loader.getApId();
	}

	protected void setApName(String appName) {
		this.loader.setApName(appName);
	}

	protected String getApName() {
		return this.loader.getApName();
	}

	protected void setUa(String ua) {
		this.loader.setUa(ua);
	}

	protected  void setLan(String lan) {
		this.loader.setLan(lan);
	}

	protected void setCarrier(String carrier) {
		this.loader.setCarrier(carrier);
	}

	protected void setModelName(String modelName) {
		this.loader.setModelName(modelName);
	}

	/**
	 * Set whether ad requests use mediation.
	 */
	public void useMediation(boolean useMediation) {
		// Only stored here; startLoadNewAd copies it into the loader before each load.
		this.isUsingMediation = useMediation;
    }
	

    /**
     *
     * Set geo-location information to be included in ad request turned on and off.
     * 
     * @param enable (true:on, false:off)
     */
	public void setGeoLocationEnable(boolean enable) {
    	this.geoLocationEnable = enable;
    	// Called on each setter call, so enabling can start location updates right away if
    	// permission is granted.
    	startLocationManager();
	}


	// ----- Control of browser
	/**
	 * Start the ad loop.
	 */
	public void startAdLoop() {
		// Clears the forced-stop flag first so in-view changes may restart the loop again, then
		// forces a rebuild of the request URL.
		this.isForceStopAdLoop = false;
		executeStartAdLoop(true);
    }

	/**
	 * Pre-load the Ad.
	 * This method is used, call again when you receive the error after calling this method without calling the startAdLoop method. If the success, show the ad of the one received.
	 * Will not be in the loop rotation of banner ads by this method. If you want to show the loop rotation of banner ads, please call the startAdLoop method after this method.
	 */
	public void startLoadNewAd() {
		// Loads once without starting rotation and without forcing a URL rebuild.
		this.startLoadNewAd(false);
	}


	/**
	 * Stop the ad loop.
	 * The call will stop the rotation. Calling again the startAdLoop method after see this method, it is possible to restart the rotation.
	 */
	public void stopAdLoop() {
		// Sets the flag before stopping so onChangeInView will not bring the loop back.
		this.isForceStopAdLoop = true;
		this.executeStopAdLoop();
    }

	public void setListener(GNAdEventListener listener) {
		this.listener = listener;	
	}

	public GNAdEventListener getListener() {
		return this.listener;
	}

	protected void setLoaderAdTagRequestURL(boolean force) {
		loader.setAdTagRequestURL(force);
	}

	protected void executeStartAdLoop(boolean isForce) {
		// Location updates are re-requested on every start because executeStopAdLoop removes them.
		startLocationManager();

    	pager.setPause(false);
    	loader.setAdTagRequestURL(isForce);

		// A loaded pager only resumes rotation; otherwise the URL was just rebuilt, so the pending
		// location flag is cleared before loading.
		if (pager.isLoaded()) {
			log.i(TAG, "Ad data was already loaded. start Ad Loop.");
			pager.startLoop();
		} else {
			geoLocationUpdated = false;
			this.startLoadNewAd(isForce);
			pager.startLoop();
		}
	}

	protected void startLoadNewAd(boolean isForce) {
		log.i(TAG, "start load Ad tag data.");

		// If there is a place to be updated Geolocation, adTagRequestURL also have to update, updated in ad data request URL.
		if (geoLocationUpdated) {
			loader.setAdTagRequestURL(isForce);
			geoLocationUpdated = false;
		}
		if(pager != null){
			pager.refreshWebView();
		}
		// The in-view check is stopped for the reload and restarted in onReceiveAd.
		this.stopGNInViewCheck();

		this.loader.setUsingMediation(this.isUsingMediation);
		// Results arrive asynchronously in loadFinished or loadFailed on this view.
		this.loader.loadAd(this);
	}

	protected void executeStopAdLoop() {
    	pager.setPause(true);

    	pager.stopLoop();

    	// Removing updates and dropping the manager lets the next startLocationManager register
    	// again.
    	if (locationManager != null) {
    		locationManager.removeUpdates(this);
    		locationManager = null;
    	}
	}

	// ----- internal mechanism

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Any width mode except UNSPECIFIED fixes the height to keep the ad's ratio. For a 320x50
		// ad given 1080 px: 1080*50/320 = 168 px after integer division.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode != MeasureSpec.UNSPECIFIED) {
			int adHeight = MeasureSpec.getSize(widthMeasureSpec) * adSize.getHeight() / adSize.getWidth();
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.EXACTLY);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public Boolean onChangeInView(Boolean isInView){
        Boolean ret = Boolean.FALSE;
		if(isInView){
			if(pager.isLoopDisabled() && !isForceStopAdLoop){
				//restart the adloop
				log.i(TAG, "onChangeInView executeStartAdLoop");
 				executeStartAdLoop(true);
			}
		}else{
			if(!pager.isLoopDisabled()){
				//stop the adloop
				log.i(TAG, "onChangeOutView executeStopAdLoop");
				executeStopAdLoop();
			}
		}

        if(pager != null && pager.notifyInViewStatus(isInView)) {
            log.i(TAG, "isInView = " + isInView);
            ret = Boolean.TRUE;
        }

		return ret;
    }

	@Override
	public void onInViewImp(){
		// Do nothing
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		this.listener = null;
	}

    @Override
    public final void onShowWebPage(GNBrowserType type, String url) {

		switch (type) {
		case EXTERNAL:
			// Open with external browser
			log.i(TAG, "Start showing external browser.");
			try {
				boolean handleClick = false;
				if (adRequest != null && adRequest.getAdListener() != null)
					handleClick = adRequest.getAdListener().onShouldStartInternalBrowserWithClick(url);
				GNAdEventListener l = listener;

				if (l != null) {
					handleClick = l.onShouldStartInternalBrowserWithClick(url);
				}

				if (!handleClick) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.getContext().startActivity(intent);

					// Execution completion callback
					l = listener;
					if (l != null) {
						l.onStartExternalBrowser(this);
					}
				}
			} catch (Exception e) {
				log.w(TAG, "Start showing external browser error." + e);
			}
			break;
		case INTERNAL:
			// Internal browser
			log.i(TAG, "Start showing internal browser.");

			try {
				this.getContext().startActivity(new Intent(this.getContext().getApplicationContext(), GNAdWebActivity.class).putExtra(GNAdWebActivity.EXTRA_URL, url));

				// Execution completion callback
				GNAdEventListener l = listener;
				if (l != null) {
					l.onStartInternalBrowser(this);
				}
			} catch (Exception e) {
				log.w(TAG, "Start showing internal browser error.");
			}
			// Set even if the launch threw, so the next visible window still reports
			// onTerminateInternalBrowser.
			bannerTapped = true;
			break;
		}
    }

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		if (visibility == View.VISIBLE) {
			log.i(TAG, "onWindowVisibilityChanged: View.VISIBLE");
			if(bannerTapped){
				log.i(TAG, "Internal browser terminated.");
				if (listener != null) {
					listener.onTerminateInternalBrowser(this);
				}
				bannerTapped = false;
			}
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (viewVisibility != View.VISIBLE) {
					resume();
				}
			}
		} else {
			if(visibility == View.INVISIBLE){
				log.i(TAG, "onWindowVisibilityChanged: View.INVISIBLE");
			}else{
				log.i(TAG, "onWindowVisibilityChanged: View.GONE");
			}
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (viewVisibility == View.VISIBLE) {
					pause();
				}
			}
		}
		viewVisibility = visibility;
	}

	public void resume() {
		// Has no effect until the first ad is received, so window events before then cannot start
		// the in-view check.
		if(loadComplteflg){
			log.i(TAG, "GNAdView resume");

			startGNInViewCheck();
		}
	}

	public void pause() {
		// Has no effect until loadComplteflg is set, like resume.
		if(loadComplteflg){
			log.i(TAG, "GNAdView pause");

			stopGNInViewCheck();
		}
	}


	@Override
	public void loadFinished(ArrayList<GNBanner> bannerArray) {
		log.i(TAG, "Ad tag data successfully loaded. start render Ad.");
		// A success resets the failure count, so the 3 and 5 thresholds in loadFailed count only
		// consecutive failures.
		nLoadErrors = 0;

		try {
			// The callback resizes, shows or hides, and tints the close button for each banner the
			// pager renders.
			pager.renderAd(bannerArray, new BannerRenderCallback() {
				@Override
				public void onBannerRendered(GNBanner banner) {
					updateCloseButton(banner);
				}
			});
		} catch (Exception e) {
			log.w(TAG, e.toString());
			// Method call execution
			if (listener != null) {
				listener.onFaildToReceiveAd(this);
			}
			return;
		}
		
		// If rendering threw, the method has already returned, so the veil never forwards touches
		// for a failed render.
		this.veilView.setOnTouchListener(this);
	}

	@Override
	public void loadFailed() {	
		// On failures 1, 2 and 4 the listener is only told; on the 3rd the loop cycle becomes
		// 1000*60*10 = 600000 and the loop restarts; from the 5th on the loop stops.
		nLoadErrors++;
		
		// Method call execution
		if (listener != null) {
			listener.onFaildToReceiveAd(this);
		}
		
		if (nLoadErrors >= 5) {
			// Stop loading an ad
			executeStopAdLoop();
		} else if (nLoadErrors == 3) {
			// Stop loading ad for a certain period of time
			pager.setLoopCycle(1000 * 60 * 10);
			pager.startLoop();
		}
	}

	// GNAdView default Gesture Listener
	private class GestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			if (touchType == GNTouchType.TOUCHDOWN) {
				pager.onInterceptTouchEvent(e);
			}
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			// Do nothing
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (touchType != GNTouchType.TOUCHDOWN) {
				pager.onInterceptTouchEvent(e);
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Do nothing
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		log.i(TAG, "geo location update.");
		String lat = String.valueOf(location.getLatitude());
		String lon = String.valueOf(location.getLongitude());
		// Reflect the update location information
		geoLocationUpdated = loader.updateGeoLocation(lat, lon);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Do nothing
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Do nothing
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Do nothing
	}	

	/**
	 * Attached to the veil, so touches over the banner reach the pager only through the gesture
	 * detector.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// GestureDetector call
		return gestureDetector.onTouchEvent(event);
	}

	public void setTestMode(boolean isTest) {
		loader.setTestMode(isTest);
	}

	public void setTestSdkBaseUrl(String baseUrl) {
		loader.setTestSdkBaseUrl(baseUrl);
	}

	public void setDebugImageView(ImageView imageView) {
		pager.setDebugImageView(imageView);
	}
	

	/**
	 * Releases the ad view and detaches it from its parent.<br/>
	 */
	 public void clearAdView() {

		Log.d(TAG, "clearAdView: ");
		// Stops the in-view timer first so no check fires against a released pager.
		this.stopGNInViewCheck();

	    // The focus listener added in the constructor is removed from the observer that holds it
	    // now; on older versions the screen receiver is unregistered.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
	    	if (this.viewTreeObserver != null) {
	    		getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusChangeListener);
			}
	    } else {
	    	unregisterScreenBroadcastReceiver();
	    }

		pager.clearAdView();
		this.clearAdViewParent();
	}
	public Bundle getRequestExtra() {
		return requestExtra;
	}
	public void setRequestExtra(Bundle requestExtra) {
		this.requestExtra = requestExtra;
	}


	 public void showBannerWithSize(int width, int height) {
		 // A width or height below 1 turns off rotation and leaves the size and render state
		 // unchanged.
		 int minWidth = 1;
		 int minHeight = 1;
		 if(width < minWidth || height < minHeight){
			 log.w(TAG, "showBannerWithSize() failed: invalid parameter");
			 pager.setCanRotation(false);

			 return;
		 }

		 // Writes into the same GNAdSize used by onMeasure and getAdSize, so later measuring
		 // follows the new ratio: 300x250 makes the height width*250/300.
		 adSize.w = width;
		 adSize.h = height;

		// Render the ad only the first time a size is set
		if (!imped) {
			pager.renderAd(new BannerRenderCallback() {
				@Override
				public void onBannerRendered(GNBanner banner) {
					updateCloseButton(banner);
				}
			});
			imped = true;
		}
	 }

	public void updateCloseButton(GNBanner banner) {
		// Each call builds new layout params from the banner's dp size, anchored at the top-start
		// corner.
		if(mCloseButton == null){
			return;
		}
		//layout configuration
		mCloseButtonParam = new FrameLayout.LayoutParams(
				GNUtil.convertDpToPxInt(banner.closeButtonWidth, this.getContext()),
				GNUtil.convertDpToPxInt(banner.closeButtonHeight, this.getContext()));
		mCloseButtonParam.gravity = Gravity.START|Gravity.TOP; //align superior side of the the close button
		//visiblity
		if(banner.showCloseButton){
			mCloseButton.setVisibility(View.VISIBLE);
			//color
			int color = Color.parseColor(banner.closeButtonColor);
			mCloseButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		} else {
			mCloseButton.setVisibility(View.GONE);
		}
		//set the layoutParams for the close button
		mCloseButton.setLayoutParams(mCloseButtonParam);
	}
	 
	 protected void onReceiveAd() {
		 // Method call execution
		 if (listener != null) {
			 listener.onReceiveAd(this);
		 }
		 startGNInViewCheck();

		 this.loadComplteflg = true;
	 }

	 protected void onFaildToReceiveAd() {
		// Method call execution
		if (listener != null) {
			listener.onFaildToReceiveAd(this);
		}
	 }
}

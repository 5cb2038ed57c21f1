/*
 * Polls an ad view once a second on the main thread and tells a listener when the view enters or
 * leaves view. Each tick checks that the view and all its ancestors are VISIBLE, then compares its
 * on-screen area in dp against two percentage thresholds. The in-view state turns on at the
 * in-view threshold and only turns off below the out-view threshold, which is never higher. A
 * state is recorded only once the listener returns true for it. startInViewCheckTimer and
 * stopInViewCheckTimer own the handler, and stopping reports false if the view was last reported
 * in view.
 */
package jp.co.privonia.gnadsdk.internal.inview;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNUtil;

public class GNSInViewCheck {
    private String TAG = "GNSInViewCheck";

    private View mAdView = null;
    private Context mContext = null;
    /**
     * The last state the listener accepted; a change is detected against this, not against
     * isViewSizeStatus.
     */
    private Boolean mPreviousIsInVieweFlg = false;
    /**
     * Forces a report on the first tick after the timer starts, even if the state equals the
     * previous one; it is cleared only once the listener accepts.
     */
    private Boolean mFirstCheckFlg = true;
    private GNAdLogger mLog = null;
    private int mInViewMinSizeProportion;
    private int mOutViewMinSizeProportion;
    private static final double CONVERT_PERCENT_TO_DECIMAL = 0.01;
    /**
     * Current in-view state with hysteresis. It is changed only by updViewSizeStatus and survives
     * between ticks so the lower out-view threshold can apply.
     */
    private Boolean isViewSizeStatus = false;
    /**
     * Visible share of the ad area from the last measurement, from 0 to 1.
     */
    private float viewAbleRatio = 0;

    private final Boolean INVIEW_DEBUG_MODE = false;

    public GNSInViewCheck(Context context, View adView, GNAdLogger logger,int inViewMinSizeProportion, float outViewDisplayRatio,Boolean isDebugMode) {
        super();
        this.mContext = context;
        this.mAdView = adView;
        this.mLog = logger;

        logger.debug_i(TAG, "GNSInViewCheck inViewMinSizeProportion(Ratio)=" + inViewMinSizeProportion);
        // Both thresholds come from inViewMinSizeProportion. setInViewDisplayRatio runs first
        // while the out-view value is still 0, so no conflict adjustment happens there.
        setInViewDisplayRatio((float)inViewMinSizeProportion / 100f);
        setOutViewDisplayRatio((float)inViewMinSizeProportion / 100f);

        // start timer
        startInViewCheckTimer();
    }

    private Boolean inViewCheck() {
        Boolean isViewableFlg = false;

        inViewDebugLog("===================inViewCheck===================");

        // A view with no parent is not attached, so it is reported out of view without measuring.
        if (mAdView.getParent()!=null && mAdView.getRootView()!=null) {
            if(getVisibilityStatus(mAdView)){
                //viewSizeCheck
                updViewSizeStatus();
                isViewableFlg= isViewSizeStatus;
            }
        }

        inViewDebugLog("IsViewableFlg = " + isViewableFlg);

        return isViewableFlg;
    }

    /**
     * Recurses up the parent chain and returns false as soon as any view in it is not VISIBLE. The
     * walk stops at the first parent that is not a View, such as the window root.
     */
    private Boolean getVisibilityStatus(View adView){
        Boolean isViewableFlg = true;

        if(adView.getVisibility() == View.VISIBLE){
            final ViewParent parent = adView.getParent();
            if(parent!=null){
                if (parent instanceof View){
                    isViewableFlg = getVisibilityStatus((View) parent);
                }
            }
        }else{
            isViewableFlg = false;
        }
        return isViewableFlg;
    }

    /**
     * Measures the visible rectangle and size in dp and updates viewAbleRatio and the hysteresis
     * flag. getRealViewAbleRatio also calls this, so calling it can change isViewSizeStatus
     * between ticks.
     */
    private void updViewSizeStatus(){

        int viewWidth = GNUtil.convertPxToDpInt(this.mAdView.getWidth(),this.mContext);
        int viewHeight = GNUtil.convertPxToDpInt(this.mAdView.getHeight(),this.mContext);

        inViewDebugLog("viewWidth: " + viewWidth);
        inViewDebugLog("viewHeight: " + viewHeight);

        if(viewWidth > 0 && viewHeight > 0) {
            Rect globalVisibleRect = new Rect();

            // getGlobalVisibleRect returns false when no part of the view is visible on screen,
            // for example when it is scrolled fully off or clipped away.
            if(!this.mAdView.getGlobalVisibleRect(globalVisibleRect)){
                inViewDebugLog("isViewSizeStatus = false: getGlobalVisibleRect is false", true);
                isViewSizeStatus = false;
                viewAbleRatio = 0;
                return;
            }

            int globalVisibleRectTop = GNUtil.convertPxToDpInt(globalVisibleRect.top,this.mContext);
            int globalVisibleRectBottom = GNUtil.convertPxToDpInt(globalVisibleRect.bottom,this.mContext);
            int globalVisibleRectLeft = GNUtil.convertPxToDpInt(globalVisibleRect.left,this.mContext);
            int globalVisibleRectRight = GNUtil.convertPxToDpInt(globalVisibleRect.right,this.mContext);

            inViewDebugLog("globalVisibleRectTop: " + globalVisibleRectTop);
            inViewDebugLog("globalVisibleRectBottom: " + globalVisibleRectBottom);
            inViewDebugLog("globalVisibleRectLeft: " + globalVisibleRectLeft);
            inViewDebugLog("globalVisibleRectRight: " + globalVisibleRectRight);

            int viewAbleWidth = globalVisibleRectRight - globalVisibleRectLeft;
            inViewDebugLog("viewAbleWidth Check is true");

            int viewAbleSize = viewAbleWidth * (globalVisibleRectBottom - globalVisibleRectTop) ;
            int adViewSize = viewWidth * viewHeight;
            // Thresholds are percentages of the full ad area. For example, a 320x50 dp ad has
            // 16000 dp²; at 50 and 30 percent this gives 8000 and 4800.
            int viewAbleMinSize = (int) (adViewSize * mInViewMinSizeProportion * CONVERT_PERCENT_TO_DECIMAL);
            int viewUnabledMinSize = (int) (adViewSize * mOutViewMinSizeProportion * CONVERT_PERCENT_TO_DECIMAL);

            inViewDebugLog("viewAbleSize: " + viewAbleSize);
            inViewDebugLog("viewAbleMinSize: " + viewAbleMinSize);
            inViewDebugLog("viewUnAbleMinSize: " + viewUnabledMinSize);

            viewAbleRatio = (float)viewAbleSize / (float)adViewSize;

            // The edges and the size are each converted to dp separately, so the ratio is capped
            // to keep it within 0 to 1.
            if(viewAbleRatio > 1) {
                viewAbleRatio = 1;
            }

            inViewDebugLog("viewAbleRatio: " + viewAbleRatio );

            // Hysteresis, using the 8000 and 4800 thresholds above: a visible area of 6000 keeps
            // the current state. It turns on only at 8000 or more and turns off only below 4800.
            if(!isViewSizeStatus && viewAbleSize >= viewAbleMinSize){
                inViewDebugLog("isViewSizeStatus = true", false);
                isViewSizeStatus = true;
            }else if(isViewSizeStatus && viewAbleSize < viewUnabledMinSize) {
                isViewSizeStatus = false;
            }
        }else {
            // viewWidth = 0 or viewHeight = 0
            inViewDebugLog("isViewSizeStatus = false: AdSize is 0dp", true);
            isViewSizeStatus = false;
            viewAbleRatio = 0;
        }
    }

    private void inViewDebugLog(String log) {
        if (INVIEW_DEBUG_MODE) {
            mLog.i(TAG, log);
        }
    }

    /**
     * Logs when forLog matches the last accepted state or on the first check, so each message is
     * written around a transition rather than on every tick.
     */
    private void inViewDebugLog(String log, Boolean forLog) {
        if (INVIEW_DEBUG_MODE || forLog == mPreviousIsInVieweFlg || mFirstCheckFlg) {
            mLog.i(TAG, log);
        }
    }

    private final Runnable mInViewCheckerRunnable = new Runnable() {
        @Override
        public void run() {
            Boolean isInViewFlg = inViewCheck();
            // If the listener returns false or is null, nothing is recorded. The same state is
            // then offered again on the next tick.
            if (mPreviousIsInVieweFlg != isInViewFlg || mFirstCheckFlg) {
                if (mGNInViewCheckListener != null) {
                    if (mGNInViewCheckListener.onChangeInView(isInViewFlg)) {
                        mFirstCheckFlg = false;
                        mPreviousIsInVieweFlg = isInViewFlg;
                    }
                } else {
                    mLog.w(TAG, "GNSInViewCheckListener is null");
                }
            }

            // The runnable reposts itself while the handler exists. stopInViewCheckTimer nulls the
            // handler, which ends the loop.
            if (mInViewCheckerHandler != null) {
                mInViewCheckerHandler.postDelayed(this, INVIEW_CHECK_DELAY_MILLIS);
            }
        }
    };

    private static final int INVIEW_CHECK_DELAY_MILLIS = 1000;

    private Handler mInViewCheckerHandler;
    private GNSInViewCheckListener mGNInViewCheckListener = null;

    public void setInViewDisplayRatio(float inViewDisplayRatio) {
        mLog.debug_i(TAG, "setInViewDisplayRatio inViewDisplayRatio=" + inViewDisplayRatio);

        // The fraction becomes an integer percentage by truncation, for example 0.5 becomes 50.
        // Values outside 0 to 100 fall back to 50.
        mInViewMinSizeProportion = (int)(inViewDisplayRatio * 100);
        mLog.debug_i(TAG, "setInViewDisplayRatio before mInViewMinSizeProportion(Ratio)=" + mInViewMinSizeProportion);

        if(100 < mInViewMinSizeProportion ){
            mLog.debug_w(TAG, "setInViewDisplayRatio (Out of range) 100 < mInViewMinSizeProportion(Ratio):" + mInViewMinSizeProportion + " to default:50");
            mInViewMinSizeProportion = 50;
        }else if(0 > mInViewMinSizeProportion){
            mLog.debug_w(TAG, "setInViewDisplayRatio (Out of range) 0 > mInViewMinSizeProportion(Ratio):" + mInViewMinSizeProportion + " to default:50");
            mInViewMinSizeProportion = 50;
        }

        mLog.debug_i(TAG, "setInViewDisplayRatio mInViewMinSizeProportion(Ratio)=" + mInViewMinSizeProportion);

        //In the case of a conflict, unify the "out view ratio"
        if(mOutViewMinSizeProportion > mInViewMinSizeProportion){
            mLog.debug_w(TAG, "setInViewDisplayRatio (Conflict resolution) mOutViewMinSizeProportion(Ratio):" + mOutViewMinSizeProportion + " > mInViewMinSizeProportion(Ratio):" + mInViewMinSizeProportion);
            //set in view ratio and out view ratio
            setOutViewDisplayRatio(mInViewMinSizeProportion / 100f);
        }
    }

    public void setOutViewDisplayRatio(float outViewDisplayRatio) {
        mLog.debug_i(TAG, "setOutViewDisplayRatio outViewDisplayRatio=" + outViewDisplayRatio);

        // Uses the same range handling as the in-view percentage. Any value above the in-view
        // percentage is lowered to it, so turning off never needs more area than turning on.
        int outViewMinSizeProportion = (int)(outViewDisplayRatio * 100);

        mLog.debug_i(TAG, "setOutViewDisplayRatio before outViewMinSizeProportion(Ratio)=" + outViewMinSizeProportion);

        if(100 < outViewMinSizeProportion ){
            mLog.debug_w(TAG, "setOutViewDisplayRatio (Out of range) 100 < outViewMinSizeProportion(Ratio):" + outViewMinSizeProportion + " to default:50");
            outViewMinSizeProportion = 50;
        }else if(0 > outViewMinSizeProportion){
            mLog.debug_w(TAG, "setOutViewDisplayRatio (Out of range) 0 > outViewMinSizeProportion(Ratio):" + outViewMinSizeProportion + " to default:50");
            outViewMinSizeProportion = 50;
        }

        if(outViewMinSizeProportion > mInViewMinSizeProportion){
            //In the case of a conflict, unify the "inview view ratio"
            mLog.debug_w(TAG, "setOutViewDisplayRatio (Conflict resolution) outViewMinSizeProportion(Ratio):" + outViewMinSizeProportion + " > InViewMinSizeProportion(Ratio):" + mInViewMinSizeProportion);
            mOutViewMinSizeProportion = mInViewMinSizeProportion;
        }else {
            mOutViewMinSizeProportion = outViewMinSizeProportion;
        }

        mLog.debug_i(TAG, "setOutViewDisplayRatio mOutViewMinSizeProportion(Ratio)=" + mOutViewMinSizeProportion);
    }


    public void setInViewCheckListener(GNSInViewCheckListener gnInViewCheckListener) {
        this.mGNInViewCheckListener = gnInViewCheckListener;
    }

    public GNSInViewCheckListener getInViewCheckListener() {
        return this.mGNInViewCheckListener;
    }

    public void removeInViewCheckListener() {
        this.mGNInViewCheckListener = null;
    }

    /**
     * Does nothing if already running. Otherwise it sets the first-check flag so the first tick
     * always reports, even if the state is unchanged since the last stop.
     */
    public void startInViewCheckTimer() {
        if (mInViewCheckerHandler == null) {
            mLog.i(TAG, "startInViewCheckTimer");
            mFirstCheckFlg = true;
            // The first tick is posted rather than run here, so a listener set on the main thread
            // in the same turn is already in place when it runs.
            Handler handler = new Handler(Looper.getMainLooper());
            mInViewCheckerHandler = handler;
            mInViewCheckerHandler.post(mInViewCheckerRunnable);
        }
    }

    public void stopInViewCheckTimer() {
        if (mInViewCheckerHandler != null) {
            mInViewCheckerHandler.removeCallbacks(mInViewCheckerRunnable);
            mInViewCheckerHandler = null;
            // If the view was last reported in view, the listener is sent false on stop. Its
            // return value is ignored, and the stored state is reset either way.
            if (mPreviousIsInVieweFlg) {
                if (mGNInViewCheckListener != null) {
                    mLog.i(TAG, "stopInViewCheckTimer: isInView = false");
                    mGNInViewCheckListener.onChangeInView(false);
                } else {
                    mLog.w(TAG, "stopInViewCheckTimer: GNSInViewCheckListener is null");
                }
                mPreviousIsInVieweFlg = false;
            } else {
                mLog.i(TAG, "stopInViewCheckTimer");
            }
        }
    }

    /**
     * Returns the ratio from the last measurement without measuring again.
     */
    public float getViewAbleRatio (){
        return this.viewAbleRatio;
    }

    /**
     * @return the visible ratio of the ad view, recomputed from its current on-screen size.
     */
    public float getRealViewAbleRatio (){
        updViewSizeStatus();
        return this.viewAbleRatio;
    }

}

/*
 * Pushes ad state into a WebView by loading javascript: URLs that call functions on
 * window.mraidbridge. Every push goes through notifyMraidProperty or notifyMraidMethod. Those two
 * send nothing while the stored status is NONE. notifyWebViewStatus is the only method that moves
 * the status, so a state has to be set before any other notification is delivered. Display size
 * and the WebView's on-screen rectangle come from a GNSMraidWindowMetrics built over the same
 * context and WebView.
 */
package jp.co.privonia.gnadsdk.internal.mraid;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

import org.json.JSONObject;

public class GNSMraid {
    private final String TAG = "GNSMraid";
    private String mWebViewTAG;
    private GNAdLogger mLog;
    private GNSMraid mGNMraid;
    private WebView mWebView;
    private Context mContext;
    private WebViewStatus mWebViewStatus;
    private GNSMraidWindowMetrics mGNMraidWindowMetrics;
    /**
     * Bound to the main looper so notifyAllDefaultMraidProperty can be called from any thread,
     * since WebView calls such as loadUrl have to run on the UI thread.
     */
    private final Handler mMraidHandler = new Handler(Looper.getMainLooper());
    private int[] mCurrentPositionDp = new int[4];
    /**
     * Holds the last rectangle sent as setCurrentPosition (x, y, width, height in dp), starting as
     * all zeros. Each new reading is compared with it to decide whether to send again.
     */
    private int[] mPreviousPositionDp = new int[4];

    public enum WebViewStatus{
        NONE,
        LOADING,
        DEFAULT,
        RESIZED,
        EXPANDED,
        HIDDEN;
    }

    public GNSMraid(Context context, WebView webview, GNAdLogger log, String webViewTAG) {
        this.mWebView = webview;
        this.mContext = context;
        mGNMraid = this;
        this.mLog = log;
        mWebViewStatus = WebViewStatus.NONE;
        mGNMraidWindowMetrics = new GNSMraidWindowMetrics(context, webview);
        mWebViewTAG = webViewTAG;
    }

    /**
     * Calls a bridge function with no arguments: a method of notifyReadyEvent loads
     * javascript:window.mraidbridge.notifyReadyEvent();. While the status is NONE the call is
     * dropped silently, not queued.
     */
    public void notifyMraidMethod(String method){
        if(mWebViewStatus != WebViewStatus.NONE){
            mLog.i(getTag(), "javascript:window.mraidbridge." + method + "();");
            mWebView.loadUrl("javascript:window.mraidbridge." + method + "();");
        }
    }

    /**
     * value is pasted into the call unescaped, so it must already be valid JavaScript: numbers
     * joined by commas, true/false, or a quoted string as made by notifyWebViewStatus. For
     * example, setMaxSize with 360,640 loads javascript:window.mraidbridge.setMaxSize(360,640);.
     */
    public void notifyMraidProperty(String property, String value) {
        if (mWebViewStatus != WebViewStatus.NONE) {
            mLog.i(getTag(), "javascript:window.mraidbridge." + property + "(" + value + ");");
            mWebView.loadUrl("javascript:window.mraidbridge." + property + "(" + value + ");");
        }
    }

    /**
     * The four steps run in one main-thread task in this order. If the status is still NONE when
     * the task runs, setMaxSize and notifyReadyEvent are dropped. setState and setCurrentPosition
     * still go out, because notifyWebViewStatus(DEFAULT) changes the status first.
     */
    public void notifyAllDefaultMraidProperty() {
        mMraidHandler.post(new Runnable() {
            @Override
            public void run() {
                mGNMraid.notifyMaxSize();
                mGNMraid.notifyReadyEvent();
                mGNMraid.notifyWebViewStatus(WebViewStatus.DEFAULT);
                mGNMraid.notifyCurrentPosition();
            }
        });
    }

    /**
     * Measures the WebView again and sends its rectangle as x,y,w,h in dp, for example
     * setCurrentPosition(0,120,320,50).
     */
    public void notifyCurrentPosition() {
        mGNMraidWindowMetrics.setCurrentPosition();
        mCurrentPositionDp = mGNMraidWindowMetrics.getCurrentPositionDp();

        if (mPreviousPositionDp[0] == mCurrentPositionDp[0]
                && mPreviousPositionDp[1] == mCurrentPositionDp[1]
                && mPreviousPositionDp[2] == 0
                && mPreviousPositionDp[2] == mCurrentPositionDp[2]
                && mPreviousPositionDp[3] == 0
                && mPreviousPositionDp[3] == mCurrentPositionDp[3]) {
            return;
        }

        // The copy is made element by element because mCurrentPositionDp is the metrics object's
        // own array, which the next setCurrentPosition overwrites. Keeping that reference instead
        // would make the previous and current values always equal.
        mPreviousPositionDp[0] = mCurrentPositionDp[0];
        mPreviousPositionDp[1] = mCurrentPositionDp[1];
        mPreviousPositionDp[2] = mCurrentPositionDp[2];
        mPreviousPositionDp[3] = mCurrentPositionDp[3];
        notifyMraidProperty("setCurrentPosition", mPreviousPositionDp[0] + "," + mPreviousPositionDp[1] + "," + mPreviousPositionDp[2] + "," + mPreviousPositionDp[3]);
    }

    /**
     * Refreshes the display size first, then sends it in dp as setMaxSize(width,height).
     */
    public void notifyMaxSize() {
        mGNMraidWindowMetrics.setRealDisplaySize();
        Point point = mGNMraidWindowMetrics.getRealDisplaySizeDp();
        if(point != null){
            notifyMraidProperty("setMaxSize", point.x + "," + point.y);
        }
    }

    public void notifyIsViewable(Boolean isViewable) {
        notifyMraidProperty("setIsViewable", isViewable.toString());
    }

    /**
     * The status is stored before anything is sent, so setState itself passes the NONE check. NONE
     * is stored but sends nothing, and it mutes every later notification until another state is
     * set.
     */
    public void notifyWebViewStatus(WebViewStatus status) {
        String state = null;
        mWebViewStatus = status;
        if (status == WebViewStatus.LOADING) {
            state = "loading";
        } else if (status == WebViewStatus.DEFAULT) {
            state = "default";
        } else if (status == WebViewStatus.RESIZED) {
            state = "resized";
        } else if (status == WebViewStatus.EXPANDED) {
            state = "expanded";
        } else if (status == WebViewStatus.HIDDEN) {
            state = "hidden";
        }
        if (state != null) {
            // quote wraps the name in double quotes so the page receives a JavaScript string, for
            // example setState("expanded").
            notifyMraidProperty("setState", JSONObject.quote(state));
        }
    }

    public WebViewStatus getWebViewStatus(){
        return this.mWebViewStatus;
    }

    public void notifyReadyEvent(){
        notifyMraidMethod("notifyReadyEvent");
    }

    /**
     * Log tag prefixed with the WebView's tag: a webViewTAG of banner gives banner>GNSMraid.
     */
    public String getTag() {
        return mWebViewTAG + ">" + TAG;
    }
}

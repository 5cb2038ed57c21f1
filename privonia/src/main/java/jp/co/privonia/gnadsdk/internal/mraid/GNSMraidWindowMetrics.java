/*
 * Measures the space available on the display and the WebView's current rectangle on screen, in
 * pixels and dp, for the MRAID notifier to send. Each set method takes a fresh reading into
 * fields, and the matching get method returns that field object itself. A reading is therefore
 * only current after its set method has run. Pixel values are converted with
 * GNUtil.convertPxToDpInt using the stored context.
 */
package jp.co.privonia.gnadsdk.internal.mraid;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Size;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.WebView;

import jp.co.privonia.gnadsdk.common.GNUtil;

public class GNSMraidWindowMetrics {

    private WebView mWebView;
    private Context mContext;
    private WindowManager mWindowManager;
    /**
     * Only the pre-API-30 path fills this field; the API 30 and later path writes the dp size
     * directly.
     */
    private Point mRealDisplaySize = new Point(); // px
    private Point mRealDisplaySizeDp = new Point(); // dp
    /**
     * Indices 0 to 3 hold x, y, width and height, and both arrays are reused for every reading.
     */
    private int mCurrentPosition[] = new int[4]; // x,y,w,h : px
    private int mCurrentPositionDp[] = new int[4]; // x,y,w,h : dp

    public GNSMraidWindowMetrics(Context context, WebView webview) {
        this.mWebView = webview;
        this.mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * On API 30 (R) and later the size is the current window's bounds minus the navigation bar and
     * display cutout insets. The insets are taken ignoring visibility, so hidden bars still count.
     * For example, bounds of 1080x2400 px with a 126 px bottom bar and an 80 px top cutout give
     * 1080x2194 px before conversion. Older versions fall back to Display.getSize.
     */
    public void setRealDisplaySize() {
        if (mWindowManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics window = mWindowManager.getCurrentWindowMetrics();
                Insets insets = window.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
                int insetsWidth = insets.right + insets.left;
                int insetsHeight = insets.top + insets.bottom;
                Rect bounds = window.getBounds();
                Size size = new Size(bounds.width() - insetsWidth, bounds.height() - insetsHeight);
                mRealDisplaySizeDp.x = GNUtil.convertPxToDpInt(size.getWidth(), mContext);
                mRealDisplaySizeDp.y = GNUtil.convertPxToDpInt(size.getHeight(), mContext);
            } else {
                setRealDisplaySizeDeprecation(getDisplayDeprecation());
            }
        } else {
            // With no WindowManager, getDisplayDeprecation returns null and nothing changes. The
            // dp size then keeps its previous values, or 0x0 if it was never set.
            setRealDisplaySizeDeprecation(getDisplayDeprecation());
        }
    }

    public Display getDisplayDeprecation() {
        if (mWindowManager != null) {
            return mWindowManager.getDefaultDisplay();
        }
        return null;
    }

    public void setRealDisplaySizeDeprecation(Display display) {
        if (display != null) {
            display.getSize(mRealDisplaySize); // px
            mRealDisplaySizeDp.x = GNUtil.convertPxToDpInt(mRealDisplaySize.x, mContext);
            mRealDisplaySizeDp.y = GNUtil.convertPxToDpInt(mRealDisplaySize.y, mContext);
        }
    }

    /**
     * getLocationOnScreen gives the view's top-left corner in screen pixels. Width and height are
     * the view's laid-out size, which is 0 before the first layout.
     */
    public void setCurrentPosition() {
        int[] locationOnScreenPxArray = new int[2];
        mWebView.getLocationOnScreen(locationOnScreenPxArray);
        mCurrentPosition[0] = locationOnScreenPxArray[0];
        mCurrentPosition[1] = locationOnScreenPxArray[1];
        mCurrentPosition[2] = mWebView.getWidth();
        mCurrentPosition[3] = mWebView.getHeight();

        mCurrentPositionDp[0] = GNUtil.convertPxToDpInt(mCurrentPosition[0], mContext);
        mCurrentPositionDp[1] = GNUtil.convertPxToDpInt(mCurrentPosition[1], mContext);
        mCurrentPositionDp[2] = GNUtil.convertPxToDpInt(mCurrentPosition[2], mContext);
        mCurrentPositionDp[3] = GNUtil.convertPxToDpInt(mCurrentPosition[3], mContext);
    }

    /**
     * Returns the same Point every time, updated in place by later setRealDisplaySize calls.
     */
    public Point getRealDisplaySizeDp() {
        return mRealDisplaySizeDp;
    }

    /**
     * Returns the live pixel array, so callers see later readings and any write into it changes
     * this object's state.
     */
    public int[] getCurrentPositionRect() {
        return mCurrentPosition;
    }

    /**
     * Returns the live dp array, shared the same way as the pixel array.
     */
    public int[] getCurrentPositionDp() {
        return mCurrentPositionDp;
    }


}

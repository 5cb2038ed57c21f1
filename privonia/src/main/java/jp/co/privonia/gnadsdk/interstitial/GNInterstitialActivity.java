package jp.co.privonia.gnadsdk.interstitial;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import jp.co.privonia.gnadsdk.banner.GNBannerIcon;
import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNUtil;

/**
 * Shows GNInterstitial's page full screen. A button of the page, the close control or back ends
 * it: the dialog listener hears which, and the interstitial may load again.
 */
public class GNInterstitialActivity extends Activity implements GNInterstitial.GNInterstitialDialogListener {
    private GNInterstitial interstitial;
    private GNWebView intersView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // show() sends this extra; an activity started without it keeps the current priority.
        if (getIntent().hasExtra("log_priority")) {
            GNAdLogger.getInstance().setPriority(getIntent().getIntExtra("log_priority", GNAdLogger.ERROR));
        }
        interstitial = GNInterstitial.getStaticInterstitial();
        intersView = GNInterstitial.getStaticIntersView();
        // Without a published interstitial and view there is nothing to show, so the screen closes
        // at once.
        if (interstitial == null || intersView == null) {
            finish();
            return;
        }
        // A view can have only one parent, so it is detached from any earlier layout before being
        // added here.
        if (intersView.getParent() != null) {
            ((ViewGroup) intersView.getParent()).removeView(intersView);
        }
        // Page button and close URLs now reach this activity.
        intersView.setButtonListener(this);
        setFullScreenContent(this, intersView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();
            }
        });
    }

    /**
     * Shows the content full screen on black, with a close control at the top end; the
     * interstitial and the video interstitial share it.
     */
    public static void setFullScreenContent(Activity activity, View content, View.OnClickListener onClose) {
        // requestWindowFeature must be called before setContentView, or Android throws.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        ImageButton closeButton = new ImageButton(activity);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setImageBitmap(GNBannerIcon.getBitmapClose());
        closeButton.setOnClickListener(onClose);
        // The button is 40 dp square, for example 120 px at a density of 3.
        int size = GNUtil.convertDpToPxInt(40, activity);
        // The button is added after the content, so it draws on top of the page.
        root.addView(closeButton, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
        activity.setContentView(root);
    }

    @Override
    public void onButtonClick(int button) {
        // The screen closes before the listener hears, so a listener that loads again finds
        // dialog_showing already false.
        GNInterstitial.GNInterstitialDialogListener listener = close();
        if (listener != null) {
            listener.onButtonClick(button);
        }
    }

    @Override
    public void onClose() {
        GNInterstitial.GNInterstitialDialogListener listener = close();
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void onBackPressed() {
        onClose();
    }

    /**
     * Ends the screen once and lets the interstitial load again; gives the dialog listener to
     * report to, or null when already closed.
     */
    private GNInterstitial.GNInterstitialDialogListener close() {
        // interstitial is cleared on the first close. A later button, close or back then does
        // nothing, and the listener hears only once.
        if (interstitial == null) {
            return null;
        }
        GNInterstitial.GNInterstitialDialogListener listener = interstitial.getDialoglistener();
        // URLs the page sends after closing reach no listener.
        intersView.setButtonListener(null);
        interstitial.setDialogShowing(false);
        interstitial = null;
        finish();
        return listener;
    }
}

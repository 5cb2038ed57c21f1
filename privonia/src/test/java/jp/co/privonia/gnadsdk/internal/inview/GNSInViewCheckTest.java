/*
 * Checks the visible ratio that GNSInViewCheck reports for a 100 by 100 view in a real activity
 * layout: on screen the ratio is 1, and moved far off the left edge it is 0.
 */
package jp.co.privonia.gnadsdk.internal.inview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GNSInViewCheckTest {

    @Test
    public void anAdThatLeavesTheScreenHasARatioOfZero() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        View ad = new View(activity);
        root.addView(ad, new FrameLayout.LayoutParams(100, 100));
        // Idling the main looper lets the layout pass give the view its size before the check is
        // made.
        shadowOf(Looper.getMainLooper()).idle();
        GNSInViewCheck check = new GNSInViewCheck(activity, ad, GNAdLogger.getInstance(), 50, 1, false);
        assertEquals(1f, check.getRealViewAbleRatio(), 0f);

        // layout places the view at x -10000 to -9900 directly, without a new layout pass.
        ad.layout(-10000, 0, -9900, 100);
        assertEquals(0f, check.getRealViewAbleRatio(), 0f);
        // Stops the check's timer so it doesn't outlive the test.
        check.stopInViewCheckTimer();
    }
}

/*
 * Checks the start counts that GNSMediationAdStartCnt stores per media id in the app's storage.
 * Each addCnt adds one within a window given in milliseconds, and getCnt returns the count unless
 * that window has passed.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GNSMediationAdStartCntTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void countsStartsPerMediaIdWithinTheWindow() {
        GNSMediationAdStartCnt.addCnt(context, "4001_a", 3600000L);
        GNSMediationAdStartCnt.addCnt(context, "4001_a", 3600000L);
        GNSMediationAdStartCnt.addCnt(context, "4001_b", 3600000L);

        // The counts for 4001_a and 4001_b are kept apart.
        assertEquals(2, GNSMediationAdStartCnt.getCnt(context, "4001_a", 3600000L));
        assertEquals(1, GNSMediationAdStartCnt.getCnt(context, "4001_b", 3600000L));
    }

    @Test
    public void aPassedWindowStartsTheCountAgain() throws InterruptedException {
        GNSMediationAdStartCnt.addCnt(context, "4001", 5L);
        // The second add, with a 60 s window, counts on top of the first one made with a 5 ms
        // window.
        GNSMediationAdStartCnt.addCnt(context, "4001", 60000L);
        assertEquals(2, GNSMediationAdStartCnt.getCnt(context, "4001", 60000L));

        Thread.sleep(20);
        // After 20 ms a 5 ms window has passed, so the count reads 0.
        assertEquals(0, GNSMediationAdStartCnt.getCnt(context, "4001", 5L));
        // Without a window the count never resets.
        assertEquals(2, GNSMediationAdStartCnt.getCnt(context, "4001", 0L));

        GNSMediationAdStartCnt.addCnt(context, "4001", 5L);
        // An add after the passed window starts the count again from one.
        assertEquals(1, GNSMediationAdStartCnt.getCnt(context, "4001", 0L));
    }
}

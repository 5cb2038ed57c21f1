/*
 * Checks how GNRequest builds its ad request URLs. One request object is set up once, then its
 * test mode, test base URL, counters and zone are changed between calls. Each URL getter is
 * checked for the base it starts with and the query it carries. Turning test mode on switches the
 * base from the normal URL to the test URL, and turning it off switches it back.
 */
package jp.co.privonia.gnadsdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GNRequestTest {

    @Test
    public void theUrlsCarryTheZonesAndCountersAndTakeTheTestUrlOnlyInTestMode() {
        GNRequest req = new GNRequest(GNAdLogger.getInstance(), RuntimeEnvironment.getApplication(), "101,102");
        req.setSdkBaseUrl("https://ads.test/yie/ld/ms");
        req.setSdkBaseUrlTest("");
        // With test mode off, this test URL is ignored, as the first assert shows.
        req.setTestSdkBaseUrl("https://localhost/ignored");
        String url = req.getBannerAdTagRequestURL();
        // The zone string "101,102" is copied into both zoneid and app_id.
        assertTrue(url, url.startsWith("https://ads.test/yie/ld/ms?ver=8.7.3&zoneid=101,102&app_id=101,102&yield=1&ap_id="));
        assertTrue(url, url.contains("&ap_id=org.robolectric.default&ap_name="));

        req.setTestMode(true);
        req.setTestSdkBaseUrl("https://localhost/test");
        req.setIntersCnt(3);
        req.setIntersRan(42);
        url = req.getIntersAdTagRequestURL();
        // The interstitial URL puts inters_cnt and inters_ran right after yield, in that order.
        assertTrue(url, url.startsWith("https://localhost/test?ver=8.7.3&zoneid=101,102&app_id=101,102&yield=1&inters_cnt=3&inters_ran=42&"));

        // A numeric zone replaces the string one in both zoneid and app_id.
        req.setZoneID(3002);
        assertTrue(req.getVastAdTagRequestURL().startsWith("https://localhost/test?ver=8.7.3&zoneid=3002&app_id=3002&"));

        req.setTestMode(false);
        assertTrue(req.getBannerAdTagRequestURL().startsWith("https://ads.test/yie/ld/ms?"));
        // The package name of Robolectric's default application is returned as is.
        assertEquals("org.robolectric.default", req.getEncodePkgName());
    }
}

/*
 * Robolectric tests of GNAdMediationAdapter as a Google Mobile Ads custom banner event. Each test
 * passes a server parameter (a zone id, optionally followed by a comma and a log level) plus an
 * AdSize, then checks what the adapter reports. The listener turns every callback into a string in
 * events, so a test can compare the whole ordered list of callbacks at once. setUp starts
 * TestServer as a proxy and a real activity, and tearDown destroys the adapter before stopping the
 * proxy. adView reaches the adapter's private banner view by reflection so a test can drive its
 * web view.
 */
package jp.co.privonia.gnadsdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.co.privonia.gnadsdk.TestServer;
import jp.co.privonia.gnadsdk.common.GNAdLogger;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GNAdMediationAdapterTest {

    private MockWebServer server;
    private Activity activity;
    private final GNAdMediationAdapter adapter = new GNAdMediationAdapter();
    /**
     * Callbacks in arrival order; an onAdFailedToLoad entry carries its error code after a space.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The view passed to onAdLoaded, kept so the test can check that it is the adapter's own
     * banner view.
     */
    private View loadedView;

    private final CustomEventBannerListener listener = new CustomEventBannerListener() {
        public void onAdLoaded(View view) { events.add("onAdLoaded"); loadedView = view; }
        public void onAdFailedToLoad(int errorCode) { events.add("onAdFailedToLoad " + errorCode); }
        public void onAdClicked() { events.add("onAdClicked"); }
        public void onAdOpened() { events.add("onAdOpened"); }
        public void onAdClosed() { events.add("onAdClosed"); }
        public void onAdLeftApplication() { events.add("onAdLeftApplication"); }
    };

    @Before
    public void setUp() throws Exception {
        // The adapter's banner loads from the SDK's own address: this machine's server is the proxy.
        server = TestServer.startAsProxy();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        adapter.onDestroy();
        TestServer.stopProxy(server);
    }

    /**
     * Reads the private field mAdView by name; renaming that field in the adapter makes this
     * lookup throw NoSuchFieldException.
     */
    private GNAdMediationView adView() throws Exception {
        Field field = GNAdMediationAdapter.class.getDeclaredField("mAdView");
        field.setAccessible(true);
        return (GNAdMediationView) field.get(adapter);
    }

    @Test
    public void googleMobileAdsGetsTheZonesBanner() throws Exception {
        // Responses are served in queue order: the tunnel answer is for the CONNECT that comes
        // first, and the JSON ad list is for the request that follows it.
        TestServer.enqueueTunnel(server);
        server.enqueue(TestServer.json("{\"ads\":[" + GNAdViewTest.ad("<p>zone 1001</p>", 0, 2, null) + "]}"));

        adapter.requestBannerAd(activity, listener, "1001,info", AdSize.BANNER, null, null);
        // onAdLoaded is checked only after the banner's web view has been handed the ad HTML and
        // told that its page finished.
        GNAdViewTest.finishPage(GNAdViewTest.loadedWebView(adView(), "<p>zone 1001</p>"));

        assertEquals(List.of("onAdLoaded"), events);
        assertSame(adView(), loadedView);
        assertEquals("CONNECT", server.takeRequest().getMethod());
        RecordedRequest request = server.takeRequest();
        assertEquals("/yie/ld/ms", request.getRequestUrl().encodedPath());
        // The zone id is the part of "1001,info" before the comma.
        assertEquals("1001", request.getRequestUrl().queryParameter("zoneid"));
        // The request keeps the code's own host.
        assertFalse(request.getHeader("Host").startsWith("localhost"));

        // The view measures to its ad size.
        float density = activity.getResources().getDisplayMetrics().density;
        // AT_MOST 1000 leaves room on both sides, so the measured size is the view's own: 320 by
        // 50 scaled by density, e.g. 640 by 100 pixels at density 2.
        loadedView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals((int) (320 * density), loadedView.getMeasuredWidth());
        assertEquals((int) (50 * density), loadedView.getMeasuredHeight());
    }

    @Test
    public void aBadParameterOrSizeIsAnInvalidRequest() {
        adapter.requestBannerAd(activity, listener, "", AdSize.BANNER, null, null);
        adapter.requestBannerAd(activity, listener, "abc,info", AdSize.BANNER, null, null);
        adapter.requestBannerAd(activity, listener, "1001,info", new AdSize(-1, 50), null, null);
        adapter.requestBannerAd(activity, listener, "1001,info", new AdSize(1000, 1000), null, null);
        String invalid = "onAdFailedToLoad " + AdRequest.ERROR_CODE_INVALID_REQUEST;
        assertEquals(List.of(invalid, invalid, invalid, invalid), events);
    }

    /**
     * The logger is one shared instance, so the level set by one request stays for the next:
     * "warn" sets Log.WARN, "debug" is not taken, and a parameter with no level sets
     * GNAdLogger.NONE.
     */
    @Test
    public void theSecondParameterSetsTheLogLevel() {
        adapter.requestBannerAd(activity, listener, "1001,warn", AdSize.BANNER, null, null);
        assertEquals(Log.WARN, GNAdLogger.getInstance().getPriority());
        // An unknown level keeps the one before.
        adapter.requestBannerAd(activity, listener, "1001,debug", AdSize.BANNER, null, null);
        assertEquals(Log.WARN, GNAdLogger.getInstance().getPriority());
        adapter.requestBannerAd(activity, listener, "1001", AdSize.BANNER, null, null);
        assertEquals(GNAdLogger.NONE, GNAdLogger.getInstance().getPriority());
    }

    /**
     * The tests bound each side at 0.8 to 1.25 times the standard size. For BANNER (320x50),
     * widths 256 to 400 and heights 40 to 62 pass, so 401, 255 and a height of 63 fail. 340x56
     * still maps to BANNER and 480x64 to FULL_BANNER.
     */
    @Test
    public void theBestSizeIsTheClosestStandardSizeWithinAQuarter() {
        assertSame(AdSize.BANNER, adapter.findBestSize(new AdSize(320, 50)));
        assertSame(AdSize.BANNER, adapter.findBestSize(new AdSize(340, 56)));
        assertSame(AdSize.FULL_BANNER, adapter.findBestSize(new AdSize(480, 64)));
        assertSame(AdSize.MEDIUM_RECTANGLE, adapter.findBestSize(new AdSize(300, 250)));
        assertNull(adapter.findBestSize(new AdSize(1000, 1000)));

        assertTrue(adapter.isSizeAppropriate(AdSize.BANNER, 400, 62));
        assertTrue(adapter.isSizeAppropriate(AdSize.BANNER, 256, 40));
        assertFalse(adapter.isSizeAppropriate(AdSize.BANNER, 401, 50));
        assertFalse(adapter.isSizeAppropriate(AdSize.BANNER, 320, 63));
        assertFalse(adapter.isSizeAppropriate(AdSize.BANNER, 255, 50));
    }
}

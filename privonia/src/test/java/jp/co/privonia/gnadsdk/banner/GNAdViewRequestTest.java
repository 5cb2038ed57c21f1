/*
 * Tests GNAdViewRequest, which asks for ads of several zones in one request and hands back one
 * GNAdView for each ad. load builds a request in test mode against the local server, starts it,
 * and runs the main looper until the listener has recorded either outcome. The tests then check
 * the events, the request's zoneid query and the returned views. Zone id validation is checked at
 * construction, before any request is made.
 */
package jp.co.privonia.gnadsdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import jp.co.privonia.gnadsdk.TestServer;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GNAdViewRequestTest {

    private MockWebServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();
    /**
     * The views from the last onGNAdViewsLoaded call; null until that callback runs.
     */
    private GNAdView[] loaded;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * zoneIds is passed as given, comma-separated. The wait ends on the first recorded event, so
     * each test checks exactly the outcome that came first.
     */
    private void load(String zoneIds) {
        GNAdViewRequest request = new GNAdViewRequest(activity, zoneIds);
        request.setTestMode(true);
        request.setTestSdkBaseUrl(server.url("/yie/ld/ms").toString());
        request.setAdListener(new GNAdViewRequestListener() {
            public void onGNAdViewsLoaded(GNAdView[] adViews) { events.add("onGNAdViewsLoaded"); loaded = adViews; }
            public void onGNAdViewsFailedToLoad() { events.add("onGNAdViewsFailedToLoad"); }
            public boolean onShouldStartInternalBrowserWithClick(String url) { return false; }
        });
        request.loadAds(activity);
        TestServer.await(() -> !events.isEmpty());
    }

    /**
     * Reuses GNAdViewTest.ad with a cycle of 30 and a white 16x16 close button, then makes zoneid
     * the first field by replacing the opening {"js_tag". For example, zone 101 gives an object
     * starting {"zoneid":"101","js_tag":.
     */
    private static String ad(String zoneId, String html) throws Exception {
        return GNAdViewTest.ad(html, 30, 2, "{\"color\":\"#FFFFFF\",\"width\":16,\"height\":16}")
                .replace("{\"js_tag\"", "{\"zoneid\":\"" + zoneId + "\",\"js_tag\"");
    }

    @Test
    public void eachAdOfTheAnswerBecomesABannerViewOfItsZone() throws Exception {
        server.enqueue(TestServer.json("{\"ads\":[" + ad("101", "<p>zone 101</p>") + "," + ad("102", "<p>zone 102</p>") + "]}"));
        load("101,102");

        assertEquals(List.of("onGNAdViewsLoaded"), events);
        RecordedRequest request = server.takeRequest();
        // All zone ids travel in one zoneid query parameter, exactly as passed.
        assertEquals("101,102", request.getRequestUrl().queryParameter("zoneid"));
        assertEquals(2, loaded.length);
        // Views come back in the answer's order, and each one carries its own zone as its app id.
        assertEquals("101", loaded[0].getAppId());
        assertEquals("102", loaded[1].getAppId());

        // Each view renders its own banner once the app gives it a size.
        loaded[1].showBannerWithSize(320, 50);
        // The second view is rendered before the first, which shows that each view loads its own
        // HTML once showBannerWithSize is called.
        GNAdViewTest.loadedWebView(loaded[1], "<p>zone 102</p>");
        loaded[0].showBannerWithSize(320, 50);
        GNAdViewTest.loadedWebView(loaded[0], "<p>zone 101</p>");
    }

    @Test
    public void anAnswerWithoutAValidAdFails() {
        // An ad with a zone but no js_tag counts as no valid ad, so the whole load fails.
        server.enqueue(TestServer.json("{\"ads\":[{\"zoneid\":\"101\"}]}"));
        load("101");
        assertEquals(List.of("onGNAdViewsFailedToLoad"), events);
    }

    @Test
    public void theZoneIdsMustBeNumbers() {
        // The empty string must fail with E003. An empty item, a space after the comma, and
        // letters must each fail with E004.
        for (String zoneIds : new String[] {"", "1,,2", "1, 2", "abc"}) {
            try {
                new GNAdViewRequest(activity, zoneIds);
                fail(zoneIds);
            } catch (IllegalArgumentException e) {
                // The message is passed to assertTrue so that a wrong code shows the full message.
                assertTrue(e.getMessage(), e.getMessage().endsWith(zoneIds.isEmpty() ? "[E003]" : "[E004]"));
            }
        }
    }
}

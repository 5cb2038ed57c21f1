/*
 * Drives GNSFullscreenInterstitialAd against a local mock server and records every listener
 * callback as a string in events. The server answers the zone request with JSON that names test
 * adapter sources. Each test enqueues zone answers, loads an ad through newAd, and waits with
 * await while the main looper's clock moves on. It then checks the event list, the requests the
 * server saw and GNSAdapterTestFullscreenInterstitialAd.instances. setUp points the shared GNSEnv
 * at the server in test mode and clears the adapter instances, so tests don't see each other's
 * adapters.
 */
package jp.co.privonia.gnadsdk.fullscreeninterstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.privonia.gnadsdk.TestServer;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;
import jp.co.privonia.gnsadapter.GNSAdapterTestFullscreenInterstitialAd;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GNSFullscreenInterstitialAdTest {

    private MockWebServer server;
    private Activity activity;
    /**
     * Callbacks in arrival order, such as "didFailToLoadWithError 1001"; tests compare the list
     * whole, so one extra callback fails them.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // GNSEnv is a shared singleton: test mode sends zone requests to the server's /zone path,
        // and the connection type is cleared here and in tearDown so one test's wifi setting
        // doesn't carry over.
        GNSEnv.getInstance().setTestMode(true).setTestSdkBaseUrl(server.url("/zone").toString()).setConnectionType(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test adapter keeps its instances in a static list; clearing it lets each test index
        // its adapters from 0.
        GNSAdapterTestFullscreenInterstitialAd.instances.clear();
    }

    @After
    public void tearDown() throws Exception {
        GNSEnv.getInstance().setConnectionType(null);
        server.shutdown();
    }

    /** A zone answer with the given settings and sources, as README describes it. */
    static String zone(int zoneId, String type, String settings, String... sources) {
        // Settings are spliced in raw after zone_type, so they must start with a comma, as in
        // ",\"limit\":1"; zone(4001, "FullscreenInterstitial", "", s) gives
        // {"zoneid":4001,"zone_type":"FullscreenInterstitial","sources":[s]}.
        StringBuilder json = new StringBuilder("{\"zoneid\":" + zoneId + ",\"zone_type\":\"" + type + "\"" + settings + ",\"sources\":[");
        for (int i = 0; i < sources.length; i++) {
            json.append(i > 0 ? "," : "").append(sources[i]);
        }
        return json.append("]}").toString();
    }

    static String source(String asid, String adapterClass, String fill, String impUrl) {
        // One source with its adapter class name, a single impression URL and a fill parameter;
        // nothing is escaped, so no value may hold a quote.
        return "{\"asid\":\"" + asid + "\",\"class\":\"" + adapterClass + "\",\"imps\":[\"" + impUrl + "\"],"
                + "\"parameter\":{\"fill\":\"" + fill + "\"}}";
    }

    private String testSource(String asid, String fill) {
        // The impression URL points back at the server and carries the asid, so a shown ad shows
        // up as a /imp?asid= request.
        return source(asid, "GNSAdapterTestFullscreenInterstitialAd", fill, server.url("/imp?asid=" + asid).toString());
    }

    private GNSFullscreenInterstitialAd newAd() {
        // Zone 4001 matches the zoneid in every zone answer these tests enqueue.
        GNSFullscreenInterstitialAd ad = new GNSFullscreenInterstitialAd("4001", activity);
        ad.setFullscreenInterstitialAdListener(new GNSFullscreenInterstitialAdListener() {
            public void fullscreenInterstitialAdDidReceiveAd() { events.add("didReceiveAd"); }
            public void didFailToLoadWithError(GNSException e) { events.add("didFailToLoadWithError " + e.getCode()); }
            public void fullscreenInterstitialAdWillPresentScreen(String name) { events.add("willPresentScreen " + name); }
            public void fullscreenInterstitialAdDidClose(String name) { events.add("didClose " + name); }
        });
        // The app's Activity lifecycle.
        ad.onStart();
        ad.onResume();
        return ad;
    }

    private void await(int eventCount) {
        // The mediation's retries wait on the device's clock, which the test moves on.
        TestServer.await(() -> {
            // Each check moves the main looper half a second on, running its due tasks, then
            // compares against a minimum event count rather than an exact one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return events.size() >= eventCount;
        });
    }

    @Test
    public void theZonesAdapterLoadsShowsAndCloses() throws Exception {
        server.enqueue(TestServer.json(zone(4001, "FullscreenInterstitial", "", testSource("a1", "auto"))));
        GNSFullscreenInterstitialAd ad = newAd();
        // A source with fill auto reaches didReceiveAd without the test calling load on its
        // adapter, unlike the manual sources further down.
        assertTrue(ad.loadRequest());
        await(1);
        assertEquals(List.of("didReceiveAd"), events);
        RecordedRequest request = server.takeRequest();
        // In test mode the zone request carries only ver and zoneid.
        assertEquals("/zone?ver=8.7.3&zoneid=4001", request.getPath());
        assertTrue(ad.canShow());

        assertTrue(ad.show());
        await(2);
        // Showing fires the source's impression URL at the server.
        assertEquals("/imp?asid=a1", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        // Closing the adapter by hand brings didClose with the adapter's name, Test.
        GNSAdapterTestFullscreenInterstitialAd.instances.get(0).close();
        await(3);
        assertEquals(List.of("didReceiveAd", "willPresentScreen Test", "didClose Test"), events);
    }

    @Test
    public void showBeforeAnAdIsReadyOrOfflineFails() {
        GNSFullscreenInterstitialAd ad = newAd();
        // With no ad loaded, show fails with 10511; then, with no active network, loadRequest
        // fails with 1001 before any request is made.
        assertFalse(ad.show());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(ad.loadRequest());
        assertEquals(List.of("didFailToLoadWithError 10511", "didFailToLoadWithError 1001"), events);
    }

    @Test
    public void anAdapterThatCannotBeMadeIsSkippedForTheNext() throws Exception {
        // The first source's adapter class can't be made, so mediation goes on to the second
        // source, which loads.
        server.enqueue(TestServer.json(zone(4001, "FullscreenInterstitial", "",
                source("x1", "GNSAdapterMissingFullscreenInterstitialAd", "auto", server.url("/imp").toString()),
                testSource("a1", "auto"))));
        newAd().loadRequest();
        await(1);
        assertEquals(List.of("didReceiveAd"), events);

        // With no source left the load fails.
        events.clear();
        server.enqueue(TestServer.json(zone(4001, "FullscreenInterstitial", "",
                source("x1", "GNSAdapterMissingFullscreenInterstitialAd", "auto", server.url("/imp").toString()))));
        newAd().loadRequest();
        await(1);
        // A zone whose only source can't be made ends in 80001.
        assertEquals(List.of("didFailToLoadWithError 80001"), events);
    }

    @Test
    public void aHigherSourceIsShownBeforeALowerOneThatLoadedFirst() throws Exception {
        // On wifi with preload on, every source loads at once.
        server.enqueue(TestServer.json(zone(4001, "FullscreenInterstitial", ",\"preload\":true",
                testSource("high", "manual"), testSource("low", "manual"))));
        GNSEnv.getInstance().setConnectionType("wifi");
        GNSFullscreenInterstitialAd ad = newAd();
        ad.loadRequest();
        // Both manual adapters exist before either loads; instances follows the zone's source
        // order, so index 0 is the higher source.
        TestServer.await(() -> GNSAdapterTestFullscreenInterstitialAd.instances.size() == 2);
        GNSAdapterTestFullscreenInterstitialAd high = GNSAdapterTestFullscreenInterstitialAd.instances.get(0);
        GNSAdapterTestFullscreenInterstitialAd low = GNSAdapterTestFullscreenInterstitialAd.instances.get(1);
        // The lower source loads first and already brings didReceiveAd.
        low.load();
        await(1);
        high.load();
        // Runs the main looper's pending tasks so the high source's load is recorded before show.
        shadowOf(Looper.getMainLooper()).idle();

        ad.show();
        assertTrue(high.shown);
        assertFalse(low.shown);
    }

    @Test
    public void aZoneOverItsShowLimitOrWithoutAnIdFails() throws Exception {
        // A limit of 1 with a reset of 60 allows one start in each window.
        String limited = zone(4001, "FullscreenInterstitial", ",\"limit\":1,\"reset\":60", testSource("a1", "auto"));
        server.enqueue(TestServer.json(limited));
        // Answers the impression request that show makes, between the two zone requests.
        server.enqueue(new MockResponse());
        server.enqueue(TestServer.json(limited));
        GNSFullscreenInterstitialAd ad = newAd();
        ad.loadRequest();
        await(1);
        ad.show();
        await(2);
        GNSAdapterTestFullscreenInterstitialAd.instances.get(0).close();
        await(3);
        // One start of the limit of one has been counted.
        ad.loadRequest();
        await(4);
        // After didReceiveAd, willPresentScreen and didClose, the fourth event is the limit
        // failure 10531.
        assertEquals("didFailToLoadWithError 10531", events.get(3));

        events.clear();
        // A zone answer with zoneid 0 fails the load with 1201.
        server.enqueue(TestServer.json(zone(0, "FullscreenInterstitial", "", testSource("a1", "auto"))));
        newAd().loadRequest();
        await(1);
        assertEquals(List.of("didFailToLoadWithError 1201"), events);
    }

    @Test
    public void aZoneShownAtARateOfZeroIsNotLoadedAgain() throws Exception {
        server.enqueue(TestServer.json(zone(4001, "FullscreenInterstitial", ",\"rate\":0", testSource("a1", "auto"))));
        GNSFullscreenInterstitialAd ad = newAd();
        ad.loadRequest();
        await(1);
        assertEquals(List.of("didReceiveAd"), events);
        // The stored rate stops the next load before any request.
        assertFalse(ad.loadRequest());
        assertEquals(List.of("didReceiveAd", "didFailToLoadWithError 10541"), events);
        // Only the first zone request reached the server.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void zoneInfoThatCannotBeFetchedIsAskedForAgainThenFails() {
        // Fourteen 503 answers cover the zone requests and retries of both loads.
        for (int i = 0; i < 14; i++) {
            server.enqueue(new MockResponse().setResponseCode(503));
        }
        GNSFullscreenInterstitialAd ad = newAd();
        ad.loadRequest();
        await(1);
        assertEquals(List.of("didFailToLoadWithError 1101"), events);
        assertTrue(server.getRequestCount() > 1);

        // The next load is asked for again as often.
        int requests = server.getRequestCount();
        ad.loadRequest();
        await(2);
        assertEquals("didFailToLoadWithError 1101", events.get(1));
        // The second load makes exactly as many requests as the first, so the retry count starts
        // over for each load.
        assertEquals(2 * requests, server.getRequestCount());

        // Destroyed, the ad's mediation thread ends.
        long mediationThreads = TestServer.threads("gns_mediation_ad");
        ad.onDestroy();
        // Waits until exactly one thread named gns_mediation_ad has gone.
        TestServer.await(() -> TestServer.threads("gns_mediation_ad") == mediationThreads - 1);
    }
}

/*
 * Drives GNSRewardVideoAd through load, show, reward and close against a MockWebServer that queues
 * zone settings naming a test adapter class as the source. GNSEnv's test mode points the SDK's
 * base URL at the server. Each test clears the test adapter's static instance list, so index 0 is
 * the adapter made in that test. Listener callbacks are recorded as strings, and await pumps the
 * main looper in half-second steps until enough have arrived. The last test covers a show before
 * any load, a start limit per reset period, and a stored rate that stops a later load before any
 * request.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.privonia.gnadsdk.TestServer;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;
import jp.co.privonia.gnsadapter.GNSAdapterTestFullscreenInterstitialAd;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GNSRewardVideoAdTest {

    private MockWebServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        GNSEnv.getInstance().setTestMode(true).setTestSdkBaseUrl(server.url("/rwd").toString());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GNSAdapterTestFullscreenInterstitialAd.instances.clear();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds the zone JSON with a single source. settings is spliced in right after zone_type, so
     * it must be empty or begin with a comma, as in ,"limit":1,"reset":60. The source's imps entry
     * points at /imp on this server.
     */
    private String zone(String settings) {
        return "{\"zoneid\":5001,\"zone_type\":\"RewardVideo\"" + settings + ",\"sources\":[{\"asid\":\"r1\","
                + "\"class\":\"GNSAdapterTestRewardVideoAd\",\"imps\":[\"" + server.url("/imp") + "\"],"
                + "\"parameter\":{\"fill\":\"auto\"}}]}";
    }

    private GNSRewardVideoAd newAd() {
        GNSRewardVideoAd ad = new GNSRewardVideoAd("5001", activity);
        ad.setRewardVideoAdListener(new GNSRewardVideoAdListener() {
            public void rewardVideoAdDidReceiveAd() { events.add("didReceiveAd"); }
            public void didFailToLoadWithError(GNSVideoRewardException e) { events.add("didFailToLoadWithError " + e.getCode()); }
            public void rewardVideoAdDidStartPlaying(GNSVideoRewardData data) { events.add("didStartPlaying " + (data != null ? data.adName : null)); }
            public void didRewardUserWithReward(GNSVideoRewardData data) { events.add("didReward " + data.amount + " " + data.type); }
            public void rewardVideoAdDidClose(GNSVideoRewardData data) { events.add("didClose " + (data != null ? data.adName : null)); }
        });
        // The app's Activity lifecycle.
        ad.onStart();
        ad.onResume();
        return ad;
    }

    /**
     * The count is cumulative: await(4) waits until four events in total have arrived, earlier
     * ones included. Each round advances the main looper by 500 ms of its clock, so delayed posts
     * also run.
     */
    private void await(int eventCount) {
        TestServer.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return events.size() >= eventCount;
        });
    }

    @Test
    public void theRewardVideoLoadsPlaysRewardsAndCloses() throws Exception {
        server.enqueue(TestServer.json(zone("")));
        GNSRewardVideoAd ad = newAd();
        assertTrue(ad.loadRequest());
        await(1);
        assertEquals(List.of("didReceiveAd"), events);
        // The zone is fetched once from the base URL, with the zone id as a query parameter.
        assertEquals("/rwd?ver=8.7.3&zoneid=5001", server.takeRequest().getPath());

        // The zone's source class makes the SDK create the test adapter, which is the first
        // recorded instance.
        GNSAdapterTestFullscreenInterstitialAd adapter = GNSAdapterTestFullscreenInterstitialAd.instances.get(0);
        GNSVideoRewardData reward = new GNSVideoRewardData("Test");
        reward.amount = 10;
        // The start and close events report this data by its name, Test. Only the amount is set
        // here, yet the reward prints as 10.0 Coins.
        adapter.data = reward;
        assertTrue(ad.show());
        adapter.reward(reward);
        adapter.close();
        await(4);
        assertEquals(List.of("didReceiveAd", "didStartPlaying Test", "didReward 10.0 Coins", "didClose Test"), events);
        // The source's impression URL is requested after the show. The wait allows up to ten
        // seconds for it.
        assertEquals("/imp", server.takeRequest(10, TimeUnit.SECONDS).getPath());
    }

    @Test
    public void anAdapterOfVersionTenThatCannotBeMadeIsNotCalledIncompatible() {
        // This stored adapter version, together with a source class that can't be created, is
        // expected to fail the load with 80001.
        activity.getSharedPreferences("privonia_pref", Context.MODE_PRIVATE).edit()
                .putString("adapter_version_RewardVideo", "10.0.0").commit();
        server.enqueue(TestServer.json(zone("").replace("GNSAdapterTestRewardVideoAd", "GNSAdapterMissingRewardVideoAd")));
        newAd().loadRequest();
        await(1);
        assertEquals(List.of("didFailToLoadWithError 80001"), events);
    }

    @Test
    public void aListenerClearedWhileTheCloseIsOnItsWayHearsNoMore() throws Exception {
        server.enqueue(TestServer.json(zone("")));
        GNSRewardVideoAd ad = newAd();
        ad.loadRequest();
        await(1);
        assertEquals(List.of("didReceiveAd"), events);

        // The app clears its listener while the adapter's close is on its way to the main thread.
        GNSAdapterTestFullscreenInterstitialAd adapter = GNSAdapterTestFullscreenInterstitialAd.instances.get(0);
        // After show, heard records how many events have arrived so far.
        ad.show();
        int heard = events.size();
        // Joining the closing thread before clearing the listener fixes the order: close is
        // called, then the listener is cleared, and only then does the main looper run.
        Thread closing = new Thread(adapter::close);
        closing.start();
        closing.join();
        ad.setRewardVideoAdListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        // No event beyond the count taken after show means nothing was delivered once the listener
        // was cleared.
        assertEquals(heard, events.size());
    }

    @Test
    public void showBeforeReadyOverTheLimitOrAboveTheRateFails() throws Exception {
        GNSRewardVideoAd ad = newAd();
        // A show before any load returns false and reports 10511 through the failure callback.
        assertFalse(ad.show());
        assertEquals(List.of("didFailToLoadWithError 10511"), events);

        // One start is counted, and the zone allows one.
        server.enqueue(TestServer.json(zone(",\"limit\":1,\"reset\":60")));
        // The queue answers in order: the first load's zone, an empty response for the request
        // that comes between the two loads, and then a zone adding rate 0 for the second load.
        server.enqueue(new MockResponse());
        server.enqueue(TestServer.json(zone(",\"limit\":1,\"reset\":60,\"rate\":0")));
        ad.loadRequest();
        // Two events: the earlier 10511 failure and the first load's didReceiveAd.
        await(2);
        ad.show();
        GNSAdapterTestFullscreenInterstitialAd.instances.get(0).close();
        // Events three and four are this show's start and close.
        await(4);
        // onStart again, as the app would do on returning, before the second load.
        ad.onStart();
        ad.loadRequest();
        await(5);
        // With one start counted and a limit of 1, the fifth event is a 10531 failure.
        assertEquals("didFailToLoadWithError 10531", events.get(4));

        // The rate stored by that answer stops the next load before any request.
        int requests = server.getRequestCount();
        assertFalse(ad.loadRequest());
        assertEquals("didFailToLoadWithError 10541", events.get(5));
        assertEquals(requests, server.getRequestCount());
    }
}

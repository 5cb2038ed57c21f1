/*
 * Checks under Robolectric that the native video player view reports its load, start and
 * completion to its listener with itself as the sender, and that a native ad sends its impression
 * and click once each. Each test gets a fresh mock web server that serves VAST, plus an activity
 * whose content is a frame layout. newView adds a 640x360 player to that layout and records every
 * listener call as a string in events, which the tests compare in order.
 */
package jp.co.privonia.sdk.ads.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.privonia.gnadsdk.TestServer;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.video.GNAdVideoTest;
import jp.co.privonia.gnadsdk.videoplayer.GNSVideoPlayerViewTest;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GNSNativeVideoPlayerViewTest {

    /**
     * Started and shut down around each test; the ad markup and the tracking URLs both point at
     * it.
     */
    private MockWebServer server;
    private Activity activity;
    /**
     * Listener calls in arrival order, each as the callback name plus either the sender check or
     * the error code; a test clears it between phases.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        GNSVideoPlayerViewTest.serveVast(server);
        // setup() takes the activity through create, start and resume, so views can be attached to
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new FrameLayout(activity));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private GNSNativeVideoPlayerView newView() {
        GNSNativeVideoPlayerView view = new GNSNativeVideoPlayerView(activity);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(640, 360));
        view.setActivity(activity);
        view.setListener(new GNSNativeVideoPlayerListener() {
            // true shows that the callback named the very view this listener was attached to.
            public void onVideoReceiveSetting(GNSNativeVideoPlayerView v) { events.add("onVideoReceiveSetting " + (v == view)); }
            public void onVideoFailWithError(GNSNativeVideoPlayerView v, GNSException e) { events.add("onVideoFailWithError " + e.getCode()); }
            public void onVideoStartPlaying(GNSNativeVideoPlayerView v) { events.add("onVideoStartPlaying " + (v == view)); }
            public void onVideoPlayComplete(GNSNativeVideoPlayerView v) { events.add("onVideoPlayComplete " + (v == view)); }
            public void onVideoClose(GNSNativeVideoPlayerView v) { events.add("onVideoClose " + (v == view)); }
        });
        return view;
    }

    @Test
    public void aNativeAdsVideoPlaysWithThisViewAsTheSender() throws Exception {
        GNNativeAd ad = new GNNativeAd();
        ad.vast_xml = GNAdVideoTest.inlineVast(server, true);
        GNSNativeVideoPlayerView view = newView();
        GNSVideoPlayerViewTest.registerMedia(server);
        view.load(ad);
        // Loading completes asynchronously, so the test waits for the first event and then checks
        // it is the only one.
        TestServer.await(() -> !events.isEmpty());
        assertEquals(List.of("onVideoReceiveSetting true"), events);

        view.show();
        GNSVideoPlayerViewTest.playToTheEnd(view, () -> events.contains("onVideoStartPlaying true"));
        assertEquals(List.of("onVideoReceiveSetting true", "onVideoStartPlaying true", "onVideoPlayComplete true"), events);

        // The VAST XML can be set on its own too.
        events.clear();
        GNSNativeVideoPlayerView other = newView();
        // setVastXml returns the view, so the markup can be set and loaded in one chained call
        // without a native ad.
        other.setVastXml(GNAdVideoTest.inlineVast(server, true)).load();
        TestServer.await(() -> !events.isEmpty());
        assertEquals(List.of("onVideoReceiveSetting true"), events);
    }

    @Test
    public void theAdsImpressionAndClickAreSentOnceEach() throws Exception {
        GNNativeAd ad = new GNNativeAd();
        ad.imp_url = server.url("/imp").toString();
        ad.click_url = server.url("/click").toString();
        // Each tracking call is made twice, yet only one request per URL is expected.
        ad.onTrackingImpression();
        ad.onTrackingImpression();
        ad.onTrackingClick();
        ad.onTrackingClick();
        List<String> paths = new ArrayList<>();
        paths.add(server.takeRequest(10, TimeUnit.SECONDS).getPath());
        paths.add(server.takeRequest(10, TimeUnit.SECONDS).getPath());
        // The two requests may arrive in either order, so they are sorted before comparing.
        paths.sort(null);
        assertEquals(List.of("/click", "/imp"), paths);
        // No third request within 300 ms shows that the repeated calls sent nothing more.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }
}

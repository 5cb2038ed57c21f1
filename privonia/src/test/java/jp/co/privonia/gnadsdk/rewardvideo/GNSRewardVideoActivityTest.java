/*
 * Exercises the full-screen reward video screen against a MockWebServer that answers the VAST,
 * media, image and tracking requests. Each test first builds a reward player view the way an
 * adapter would, waits until its load reports the setting received, and registers it through a
 * static setter on GNSRewardVideoAd. Only then is the screen built. tearDown clears that static
 * slot so a view from one test doesn't reach the next. The tests check the screen's labels, the
 * impression and click requests, the confirmation shown on back while playing, and the immediate
 * finish when no view was registered.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.privonia.gnadsdk.TestServer;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.video.GNAdVideoTest;
import jp.co.privonia.gnadsdk.videoplayer.GNSVideoPlayerViewTest;
import jp.co.privonia.sdk.ads.nativead.GNNativeAd;
import jp.co.privonia.sdk.ads.nativead.GNSNativeVideoPlayerListener;
import jp.co.privonia.sdk.ads.nativead.GNSNativeVideoPlayerView;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GNSRewardVideoActivityTest {

    private MockWebServer server;
    private Activity activity;
    /**
     * Player view listener callbacks in arrival order; prepareView waits on this list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        GNSVideoPlayerViewTest.serveVast(server);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // The prepared view sits in a static slot on GNSRewardVideoAd. Clearing it keeps one
        // test's view out of the next.
        GNSRewardVideoAd.setGNSNativeVideoPlayerView(null);
        server.shutdown();
    }

    /** What an adapter does: loads a native ad into a reward player view and hands it over. */
    private GNSRewardVideoPlayerView prepareView() {
        GNNativeAd ad = new GNNativeAd();
        // The VAST carries a media file, and its tracking and click URLs point at this server, so
        // those requests can be seen.
        ad.vast_xml = GNAdVideoTest.inlineVast(server, true);
        ad.title = "Treasure Quest";
        ad.cta = "Install";
        // The icon and opt-out image URLs point at the server, so their fetches appear among the
        // recorded paths.
        ad.icon_url = server.url("/icon").toString();
        ad.optout_image_url = server.url("/optout").toString();
        ad.optout_url = "https://optout.test/";
        ad.videoRatio = 16 / 9.0;
        ad.imp_url = server.url("/native-imp").toString();
        ad.click_url = server.url("/native-click").toString();
        GNSRewardVideoPlayerView view = new GNSRewardVideoPlayerView(activity);
        // Registers the media metadata before the load, so it is already in place when the
        // downloaded file is read.
        GNSVideoPlayerViewTest.registerMedia(server);
        view.setListener(new GNSNativeVideoPlayerListener() {
            public void onVideoReceiveSetting(GNSNativeVideoPlayerView v) { events.add("onVideoReceiveSetting"); }
            public void onVideoFailWithError(GNSNativeVideoPlayerView v, GNSException e) { events.add("onVideoFailWithError " + e.getCode()); }
            public void onVideoStartPlaying(GNSNativeVideoPlayerView v) { events.add("onVideoStartPlaying"); }
            public void onVideoPlayComplete(GNSNativeVideoPlayerView v) { events.add("onVideoPlayComplete"); }
            public void onVideoClose(GNSNativeVideoPlayerView v) { events.add("onVideoClose"); }
        });
        view.load(ad);
        // The view is handed over only after it reports the setting received, so the screen always
        // starts with a loaded ad.
        TestServer.await(() -> events.contains("onVideoReceiveSetting"));
        GNSRewardVideoAd.setGNSNativeVideoPlayerView(view);
        return view;
    }

    /**
     * Drains every request until one second passes with none, then sorts the paths so checks don't
     * depend on arrival order. Because requests are consumed, a later call sees only newer ones.
     */
    private List<String> paths() throws InterruptedException {
        List<String> paths = new ArrayList<>();
        RecordedRequest request;
        while ((request = server.takeRequest(1, TimeUnit.SECONDS)) != null) {
            paths.add(request.getPath());
        }
        Collections.sort(paths);
        return paths;
    }

    /**
     * Returns the first shown view of the given type whose text matches exactly, or null. Hidden
     * views are skipped, so a dismissed dialog's label no longer counts.
     */
    private static View withText(View root, Class<? extends TextView> type, String text) {
        for (TextView view : TestServer.findViews(root, type)) {
            if (text.equals(view.getText().toString()) && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void theScreenShowsTheAdPlaysItAndSendsItsTrackings() throws Exception {
        GNSRewardVideoPlayerView view = prepareView();
        // Built after prepareView, so the screen finds the registered view when it starts.
        GNSRewardVideoActivity screen = Robolectric.buildActivity(GNSRewardVideoActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        assertTrue(withText(root, TextView.class, "Treasure Quest") != null);
        assertTrue(withText(root, Button.class, "Install") != null);

        GNSVideoPlayerViewTest.startPlaying(view, () -> events.contains("onVideoStartPlaying"));
        List<String> paths = paths();
        // containsAll rather than equals, because the drained list also holds other requests, such
        // as the media download and playback trackings.
        assertTrue(paths.toString(), paths.containsAll(List.of("/icon", "/optout", "/native-imp", "/track?e=impression")));
        // The image loaders' threads end with their fetch.
        TestServer.await(() -> TestServer.threads("GNSRewardVideoPlayerView.AsyncTaskLoadImage") == 0);

        // The call to action sends the click and opens the click-through.
        withText(root, Button.class, "Install").performClick();
        // The opened URL is the VAST's ClickThrough. Robolectric records the started intent
        // instead of launching it.
        assertEquals("https://landing.test/", shadowOf(screen).getNextStartedActivity().getDataString());
        // This drain starts after the first one, so it holds only requests sent since then, such
        // as those for the click.
        paths = paths();
        assertTrue(paths.toString(), paths.containsAll(List.of("/native-click", "/track?e=click")));
    }

    @Test
    public void closingWhilePlayingAsksFirst() throws Exception {
        GNSRewardVideoPlayerView view = prepareView();
        GNSRewardVideoActivity screen = Robolectric.buildActivity(GNSRewardVideoActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        // Playback has to be running for the back press below to ask before closing.
        GNSVideoPlayerViewTest.startPlaying(view, () -> events.contains("onVideoStartPlaying"));

        // Back while playing shows a confirmation instead of closing at once.
        screen.onBackPressed();
        assertTrue(withText(root, TextView.class, "Close Video?") != null);
        withText(root, Button.class, "Resume").performClick();
        // Resume dismisses the confirmation. withText skips views that aren't shown, so null means
        // the label is gone.
        assertEquals(null, withText(root, TextView.class, "Close Video?"));
        // Waits for playback to resume before the second back press.
        TestServer.await(view::isPlaying);

        screen.onBackPressed();
        withText(root, Button.class, "Close").performClick();
        // The confirmed close reaches the listener as onVideoClose, with no completion event
        // before it.
        assertEquals(List.of("onVideoReceiveSetting", "onVideoStartPlaying", "onVideoClose"), events);
    }

    @Test
    public void withoutAPreparedViewTheScreenFinishesAtOnce() {
        // Clears the slot explicitly, so the screen starts with no view whatever ran before.
        GNSRewardVideoAd.setGNSNativeVideoPlayerView(null);
        // setup runs the lifecycle through resume, and by then the screen is already finishing.
        assertTrue(Robolectric.buildActivity(GNSRewardVideoActivity.class).setup().get().isFinishing());
    }
}

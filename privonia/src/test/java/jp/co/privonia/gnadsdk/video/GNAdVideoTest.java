/*
 * Tests GNAdVideo from load to the full-screen video, against a MockWebServer whose dispatcher
 * picks an answer by path. The paths give a VAST with media, one with a leading Error element, one
 * without media, a wrapper around the plain VAST, or the alternative interstitial's zone JSON.
 * Each test points the ad's base URL at one of those paths and records listener callbacks as
 * strings. show starts GNVideoViewActivity, and play builds that screen from the recorded intent
 * and drives its media player by hand. Tracking requests are read back from the server, sorted, or
 * read until a given path, because threads may reorder them. inlineVast is also used by the reward
 * and player view tests.
 */
package jp.co.privonia.gnadsdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.VideoView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.privonia.gnadsdk.TestServer;
import jp.co.privonia.gnadsdk.interstitial.GNInterstitialActivity;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GNAdVideoTest {

    private MockWebServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    /** A VAST document; tracking, click and media URLs point at this server. */
    public static String inlineVast(MockWebServer server, boolean withMedia) {
        // All trackings share the /track path and differ only in the e query, so each one is told
        // apart by its path. The click-through goes to an outside host, so it only ever appears in
        // an intent, never on the server.
        String t = server.url("/track").toString();
        // With withMedia false, the MediaFiles element is left out entirely, giving a VAST with
        // nothing to play.
        return "<VAST version=\"2.0\"><Ad id=\"1\"><InLine><AdSystem>test</AdSystem>"
                + "<Impression>" + t + "?e=impression</Impression><Creatives><Creative><Linear>"
                + "<Duration>00:00:30</Duration><TrackingEvents>"
                + "<Tracking event=\"start\">" + t + "?e=start</Tracking>"
                + "<Tracking event=\"firstQuartile\">" + t + "?e=firstQuartile</Tracking>"
                + "<Tracking event=\"midpoint\">" + t + "?e=midpoint</Tracking>"
                + "<Tracking event=\"thirdQuartile\">" + t + "?e=thirdQuartile</Tracking>"
                + "<Tracking event=\"complete\">" + t + "?e=complete</Tracking>"
                + "</TrackingEvents><VideoClicks><ClickThrough>https://landing.test/</ClickThrough>"
                + "<ClickTracking>" + t + "?e=click</ClickTracking></VideoClicks>"
                + (withMedia ? "<MediaFiles><MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">"
                        + server.url("/media.mp4") + "</MediaFile></MediaFiles>" : "")
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // A dispatcher rather than a queue, because the number and order of requests vary between
        // tests and threads.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // The alternative zone request is matched on its query, whatever its path. Its
                // js_tag is percent-encoded, and the interstitial test expects it decoded in the
                // page.
                if (path.contains("zoneid=2001")) {
                    // The alternative interstitial's zone.
                    return TestServer.json("{\"ads\":[{\"js_tag\":\"%3Cp%3Ealternative%3C%2Fp%3E\"}]}");
                } else if (path.startsWith("/vast")) {
                    return new MockResponse().setBody(inlineVast(server, true));
                } else if (path.startsWith("/error-first")) {
                    // Puts an Error element inside VAST ahead of the Ad, so the Ad is no longer
                    // its first child.
                    return new MockResponse().setBody(inlineVast(server, true).replace("<Ad id", "<Error>" + server.url("/error") + "</Error><Ad id"));
                } else if (path.startsWith("/empty-vast")) {
                    return new MockResponse().setBody(inlineVast(server, false));
                } else if (path.startsWith("/wrapper")) {
                    // The tag URI carries two bracketed macros, which the wrapper test expects
                    // replaced by the app's package name. &amp; is the XML escape for the
                    // ampersand.
                    return new MockResponse().setBody("<VAST version=\"2.0\"><Ad id=\"w\"><Wrapper><AdSystem>test</AdSystem>"
                            + "<VASTAdTagURI>" + server.url("/vast") + "?app=[app_ID]&amp;name=[app_name]</VASTAdTagURI>"
                            + "<Impression>" + server.url("/track") + "?e=wrapper-impression</Impression>"
                            + "</Wrapper></Ad></VAST>");
                }
                // Any other path, including /track and /no-ad, gets an empty 200 response.
                return new MockResponse();
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The id 3001 shows up as both zoneid and app_id in the first request.
     */
    private GNAdVideo video(String path) {
        GNAdVideo video = new GNAdVideo(activity, 3001);
        video.setTestMode(true);
        video.setTestSdkBaseUrl(server.url(path).toString());
        video.setListener(new GNAdVideo.GNAdVideoListener() {
            public void onGNAdVideoReceiveSetting() { events.add("onGNAdVideoReceiveSetting"); }
            public void onGNAdVideoFailedToReceiveSetting() { events.add("onGNAdVideoFailedToReceiveSetting"); }
            public void onGNAdVideoClose() { events.add("onGNAdVideoClose"); }
            public void onGNAdVideoButtonClick(int index) { events.add("onGNAdVideoButtonClick " + index); }
        });
        return video;
    }

    /**
     * Snapshots the event count, so the wait ends on a callback from this load rather than an
     * older one, whichever callback it is.
     */
    private void load(GNAdVideo video) {
        int before = events.size();
        video.load(activity);
        TestServer.await(() -> events.size() > before);
    }

    /** The paths the server got, in order, until the given one arrives. */
    private List<String> requestsUntil(String last) throws InterruptedException {
        List<String> paths = new ArrayList<>();
        RecordedRequest request;
        // Each wait is up to ten seconds. If the target never arrives, the loop ends at the first
        // timeout with what it has.
        while ((request = server.takeRequest(10, TimeUnit.SECONDS)) != null) {
            paths.add(request.getPath());
            // Stops right after the target, so later requests stay queued for the next read.
            if (request.getPath().equals(last)) {
                break;
            }
        }
        return paths;
    }

    /** The video screen that show started, with the device's media player playing to the end. */
    private GNVideoViewActivity play() throws Exception {
        // Robolectric only records the intent from show; the test builds the screen from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GNVideoViewActivity.class.getName(), intent.getComponent().getClassName());
        GNVideoViewActivity screen = Robolectric.buildActivity(GNVideoViewActivity.class, intent).setup().get();
        VideoView videoView = TestServer.findViews(screen.getWindow().getDecorView(), VideoView.class).get(0);
        String media = server.url("/media.mp4").toString();
        // The screen plays the media URL from the VAST directly, as the asserted video URI shows.
        assertEquals(media, shadowOf(videoView).getVideoURIString());

        // Duration 30000 ms with no preparation delay, matching the VAST's 00:00:30.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(30000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(media);
        player.prepare();
        // The screen's own listeners are called by hand with the prepared player: prepared, then
        // completion. This play leads to all six trackings.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        shadowOf(videoView).getOnCompletionListener().onCompletion(player);
        return screen;
    }

    @Test
    public void theVideoPlaysSendsItsTrackingsAndClosesAtTheEnd() throws Exception {
        GNAdVideo video = video("/vast");
        load(video);
        assertEquals(List.of("onGNAdVideoReceiveSetting"), events);
        // startsWith, since more query parameters may follow app_id.
        assertTrue(server.takeRequest().getPath().startsWith("/vast?ver=8.7.3&zoneid=3001&app_id=3001"));

        assertTrue(video.show(activity));
        GNVideoViewActivity screen = play();
        // Each tracking goes on its own thread, so they may arrive in any order.
        List<String> expected = List.of("/track?e=complete", "/track?e=firstQuartile", "/track?e=impression",
                "/track?e=midpoint", "/track?e=start", "/track?e=thirdQuartile");
        // Takes exactly six requests and sorts them, so the comparison ignores order. expected is
        // already written in sorted order.
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < expected.size(); i++) {
            paths.add(server.takeRequest(10, TimeUnit.SECONDS).getPath());
        }
        Collections.sort(paths);
        assertEquals(expected, paths);
        // Completion closes the ad without any input here, so the close is reported and the screen
        // finishes.
        assertEquals(List.of("onGNAdVideoReceiveSetting", "onGNAdVideoClose"), events);
        assertTrue(screen.isFinishing());
        // A shown ad can't be shown again without a new load.
        assertFalse(video.show(activity));
    }

    @Test
    public void anErrorElementBeforeTheAdStillLeadsToTheVideo() {
        // An Error element ahead of the Ad does not stop the ad from loading.
        load(video("/error-first"));
        assertEquals(List.of("onGNAdVideoReceiveSetting"), events);
    }

    @Test
    public void aWrappersVastLeadsToTheVideo() throws Exception {
        GNAdVideo video = video("/wrapper");
        load(video);
        assertEquals(List.of("onGNAdVideoReceiveSetting"), events);
        // The first request is the wrapper itself. The second is the wrapped VAST, with both
        // macros replaced by the package name Robolectric gives the app.
        server.takeRequest();
        assertEquals("/vast?app=org.robolectric.default&name=org.robolectric.default", server.takeRequest().getPath());

        // Turned off before show, so completion alone leaves the screen open.
        video.setAutoCloseMode(false);
        assertTrue(video.show(activity));
        GNVideoViewActivity screen = play();
        // Both impressions go in order on one thread, which may end after the others.
        List<String> paths = requestsUntil("/track?e=impression");
        // Other trackings may be mixed in among these requests, so only the presence of both
        // impressions is checked.
        assertTrue(paths.toString(), paths.contains("/track?e=wrapper-impression") && paths.contains("/track?e=impression"));
        // Without auto close the screen stays until it is closed.
        assertFalse(screen.isFinishing());
        // Back closes the screen, and the close is reported once.
        screen.onBackPressed();
        assertEquals(List.of("onGNAdVideoReceiveSetting", "onGNAdVideoClose"), events);
    }

    @Test
    public void aTapOpensTheClickThroughAndSendsTheClickTracking() throws Exception {
        GNAdVideo video = video("/vast");
        load(video);
        video.show(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        GNVideoViewActivity screen = Robolectric.buildActivity(GNVideoViewActivity.class, intent).setup().get();
        VideoView videoView = TestServer.findViews(screen.getWindow().getDecorView(), VideoView.class).get(0);
        // An ACTION_UP at x 1, y 1 counts as a tap on the video.
        videoView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        // The ClickThrough URL is opened as the data of an intent started from the video screen.
        assertEquals("https://landing.test/", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(requestsUntil("/track?e=click").contains("/track?e=click"));
    }

    @Test
    public void withoutAMediaFileTheLoadFailsOrTheAlternativeInterstitialStandsIn() throws Exception {
        // A VAST with no media file fails the load when no alternative is set.
        GNAdVideo video = video("/empty-vast");
        load(video);
        assertEquals(List.of("onGNAdVideoFailedToReceiveSetting"), events);

        events.clear();
        // Same zone and VAST, but with an alternative interstitial id. Reusing the first listener
        // puts events in the same list.
        GNAdVideo withAlternative = new GNAdVideo(activity, 3001);
        withAlternative.setAlternativeInterstitialAppID(2001);
        withAlternative.setTestMode(true);
        withAlternative.setTestSdkBaseUrl(server.url("/empty-vast").toString());
        withAlternative.setListener(video.getListener());
        load(withAlternative);
        // The alternative zone's answer covers for the missing media, so the load succeeds.
        assertEquals(List.of("onGNAdVideoReceiveSetting"), events);
        assertTrue(withAlternative.show(activity));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // show starts the interstitial screen instead of the video screen.
        assertEquals(GNInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        GNInterstitialActivity screen = Robolectric.buildActivity(GNInterstitialActivity.class, intent).setup().get();
        WebView page = TestServer.findViews(screen.getWindow().getDecorView(), WebView.class).get(0);
        // The js_tag arrives percent-encoded in the JSON and is loaded into the WebView decoded.
        assertEquals("<p>alternative</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        screen.onBackPressed();
        // Closing the interstitial is reported through the video listener's close callback.
        assertEquals(List.of("onGNAdVideoReceiveSetting", "onGNAdVideoClose"), events);
    }

    @Test
    public void aLoadAfterAShownAdThatGetsNoAnswerFails() throws Exception {
        GNAdVideo video = video("/vast");
        load(video);
        video.show(activity);
        // Back on the video screen closes the first ad before the second load.
        Robolectric.buildActivity(GNVideoViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().onBackPressed();

        // /no-ad gets an empty 200 from the dispatcher.
        video.setTestSdkBaseUrl(server.url("/no-ad").toString());
        load(video);
        // An empty answer fails the load, and the ad shown earlier leaves nothing to show.
        assertEquals(List.of("onGNAdVideoReceiveSetting", "onGNAdVideoClose", "onGNAdVideoFailedToReceiveSetting"), events);
        assertFalse(video.show(activity));
    }

    @Test
    public void aZeroShowRateSkipsTheLoad() {
        GNAdVideo video = video("/vast");
        // A show rate of 0 fails the load before any request goes out, as the zero request count
        // shows.
        video.setShowRate(0);
        load(video);
        assertEquals(List.of("onGNAdVideoFailedToReceiveSetting"), events);
        assertEquals(0, server.getRequestCount());
    }
}

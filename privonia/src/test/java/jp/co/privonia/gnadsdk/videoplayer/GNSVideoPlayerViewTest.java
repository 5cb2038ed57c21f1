/*
 * Tests GNSVideoPlayerView, the inline VAST player, against a MockWebServer that serves a VAST, a
 * small and a large media file, a 404 path, and empty answers for trackings. A load goes through
 * loadUrl or loadXml. The view fetches the media file into the disk cache and reports ready, and
 * after show the test drives the video view's media player by hand through startPlaying and
 * playToTheEnd. serveVast, registerMedia and startPlaying are public static so the reward screen
 * tests can reuse them with their own server and view. The cases cover trackings, caching,
 * wrappers, failing trackings, the size limit, bad VASTs, player errors and reloads.
 */
package jp.co.privonia.gnadsdk.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.co.privonia.gnadsdk.TestServer;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.cache.GNSCacheService;
import jp.co.privonia.gnadsdk.video.GNAdVideoTest;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GNSVideoPlayerViewTest {

    private MockWebServer server;
    private Activity activity;
    private GNSVideoPlayerView player;
    private final List<String> events = new ArrayList<>();

    /** The stand-in ad server's answers: the VAST, its media file, and 200 for the trackings. */
    public static void serveVast(MockWebServer server) {
        // Answers by path prefix, so repeated or reordered requests get the same answer.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/vast")) {
                    return new MockResponse().setBody(GNAdVideoTest.inlineVast(server, true));
                } else if (request.getPath().startsWith("/media.mp4")) {
                    // 4096 zero bytes. The content is never decoded, because registerMedia
                    // supplies the dimensions.
                    return new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new Buffer().write(new byte[4096]));
                } else if (request.getPath().startsWith("/large.mp4")) {
                    // 31 MiB, which the size-limit test expects to be refused and kept out of the
                    // cache.
                    return new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new Buffer().write(new byte[31 * 1024 * 1024]));
                } else if (request.getPath().startsWith("/missing")) {
                    // A 404 for any path under /missing: a wrapper target, a failing impression,
                    // and similar cases.
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse();
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        serveVast(server);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A FrameLayout content root, so newPlayer can add views with a fixed 640x360 size.
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        player = newPlayer();
    }

    private GNSVideoPlayerView newPlayer() {
        GNSVideoPlayerView view = new GNSVideoPlayerView(activity);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(640, 360));
        // The player gets its activity as well as a parent. Each call adds another view, as the
        // last test does for a second player.
        view.setActivity(activity);
        view.setListener(new GNSVideoPlayerListener() {
            public void onVideoReceiveSetting(GNSVideoPlayerView sender) { events.add("onVideoReceiveSetting"); }
            public void onVideoFailWithError(GNSVideoPlayerView sender, GNSException e) { events.add("onVideoFailWithError " + e.getCode()); }
            public void onVideoStartPlaying(GNSVideoPlayerView sender) { events.add("onVideoStartPlaying"); }
            public void onVideoPlayComplete(GNSVideoPlayerView sender) { events.add("onVideoPlayComplete"); }
            public void onVideoClose(GNSVideoPlayerView sender) { events.add("onVideoClose"); }
        });
        return view;
    }

    @After
    public void tearDown() throws Exception {
        // Removes the player made in setUp before the server shuts down.
        player.remove();
        server.shutdown();
    }

    /**
     * Takes up to count requests, waiting up to ten seconds for each and skipping timeouts, then
     * sorts them so tests compare paths regardless of thread order.
     */
    private List<String> paths(int count) throws InterruptedException {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            if (request != null) {
                paths.add(request.getPath());
            }
        }
        Collections.sort(paths);
        return paths;
    }

    /** How many of the requests that come within five seconds of each other, up to atMost, are for path. */
    private int requestsOf(String path, int atMost) throws InterruptedException {
        int count = 0;
        RecordedRequest request;
        // Stops once atMost matches are seen, or when five seconds pass with no request; other
        // paths are consumed and ignored. For example, requestsOf("/track?e=creativeView", 2)
        // returns 2 as soon as the second creativeView arrives.
        while (count < atMost && (request = server.takeRequest(5, TimeUnit.SECONDS)) != null) {
            count += request.getPath().equals(path) ? 1 : 0;
        }
        return count;
    }

    /** The device's media framework knows the downloaded file as a 640x360 video. */
    public static void registerMedia(MockWebServer server) {
        // Metadata is keyed by the disk-cache file path for the media URL, not by the URL itself.
        DataSource file = DataSource.toDataSource(GNSCacheService.getFilePathDiskCache(server.url("/media.mp4").toString()));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
    }

    /**
     * The device's part once the player is shown: in view, the player attaches its video view, and
     * the media player plays its file to 3.1 s of 4 s, until the player has started.
     */
    public static MediaPlayer startPlaying(View player, Callable<Boolean> started) throws Exception {
        // Polls until the shown player has added a VideoView.
        TestServer.await(() -> !TestServer.findViews(player, VideoView.class).isEmpty());
        VideoView videoView = TestServer.findViews(player, VideoView.class).get(0);
        String media = shadowOf(videoView).getVideoPath();
        // Duration 4000 ms with no preparation delay, for whatever path the video view was given.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(4000, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(media);
        mediaPlayer.prepare();
        // Calls the view's own prepared listener with this player, as the platform would.
        shadowOf(videoView).getOnPreparedListener().onPrepared(mediaPlayer);
        // 3100 ms of 4000 is past the first quartile at 1000, the midpoint at 2000 and the third
        // quartile at 3000, but short of the end.
        videoView.seekTo(3100);
        TestServer.await(started);
        return mediaPlayer;
    }

    /** As startPlaying, then the media player plays to the end. */
    public static void playToTheEnd(View player, Callable<Boolean> started) throws Exception {
        MediaPlayer mediaPlayer = startPlaying(player, started);
        // Calling the view's completion listener leads to complete and onVideoPlayComplete.
        shadowOf(TestServer.findViews(player, VideoView.class).get(0)).getOnCompletionListener().onCompletion(mediaPlayer);
    }

    @Test
    public void theVastsVideoIsDownloadedAndPlayedWithItsTrackings() throws Exception {
        registerMedia(server);
        player.loadUrl(server.url("/vast").toString());
        // Any first event ends the wait; the assertion then checks which one it was.
        TestServer.await(() -> !events.isEmpty());
        assertEquals(List.of("onVideoReceiveSetting"), events);
        // Two requests, sorted by path: the media download and the VAST.
        assertEquals(List.of("/media.mp4", "/vast"), paths(2));

        player.show();
        playToTheEnd(player, () -> events.contains("onVideoStartPlaying"));
        assertEquals(List.of("onVideoReceiveSetting", "onVideoStartPlaying", "onVideoPlayComplete"), events);
        // A full play sends impression, start, three quartiles and complete: six requests in all.
        assertEquals(TRACKINGS, paths(6));

        // The replay and mute buttons show their icons.
        for (ImageButton button : TestServer.findViews(player, ImageButton.class)) {
            // A visible button must have a drawable; hidden buttons aren't checked.
            assertTrue(button.getVisibility() != View.VISIBLE || button.getDrawable() != null);
        }

        // A second load finds the media file in the disk cache.
        events.clear();
        player.loadUrl(server.url("/vast").toString());
        TestServer.await(() -> !events.isEmpty());
        assertEquals(List.of("onVideoReceiveSetting"), events);
        // The second load requests only the VAST. The empty poll after it confirms no media
        // request follows within 200 ms.
        assertEquals(List.of("/vast"), paths(1));
        assertEquals(null, server.takeRequest(200, TimeUnit.MILLISECONDS));
    }

    /**
     * The six tracking paths of a full play, sorted as paths() returns them.
     */
    static final List<String> TRACKINGS = List.of("/track?e=complete", "/track?e=firstQuartile", "/track?e=impression",
            "/track?e=midpoint", "/track?e=start", "/track?e=thirdQuartile");

    @Test
    public void aSecondAdInTheSameViewSendsItsOwnCreativeView() throws Exception {
        registerMedia(server);
        // Adds a creativeView tracking, so the number sent can be counted per show.
        String vast = GNAdVideoTest.inlineVast(server, true).replace("<TrackingEvents>",
                "<TrackingEvents><Tracking event=\"creativeView\">" + server.url("/track") + "?e=creativeView</Tracking>");
        player.loadXml(vast);
        TestServer.await(() -> events.contains("onVideoReceiveSetting"));
        player.show();
        playToTheEnd(player, () -> events.contains("onVideoStartPlaying"));

        // Same XML into the same view. lastIndexOf above 0 holds once a second ready event
        // follows, for example at index 3 after ready, start and complete.
        player.loadXml(vast);
        TestServer.await(() -> events.lastIndexOf("onVideoReceiveSetting") > 0);
        player.show();
        // The first start is at index 1, so lastIndexOf above 1 means the second show has started,
        // for example at index 4.
        startPlaying(player, () -> events.lastIndexOf("onVideoStartPlaying") > 1);
        // Each of the two shows sends one creativeView.
        assertEquals(2, requestsOf("/track?e=creativeView", 2));
    }

    @Test
    public void aWrapperWhoseAdCantBeFetchedFailsAndSendsItsErrorTracking() throws Exception {
        // A wrapper whose tag URI returns 404, with an Error URL carrying the [ERRORCODE] macro.
        player.loadXml("<VAST version=\"2.0\"><Ad id=\"w\"><Wrapper><AdSystem>test</AdSystem>"
                + "<VASTAdTagURI>" + server.url("/missing") + "</VASTAdTagURI>"
                + "<Error>" + server.url("/error") + "?code=[ERRORCODE]</Error></Wrapper></Ad></VAST>");
        TestServer.await(() -> !events.isEmpty());
        assertEquals(List.of("onVideoFailWithError 20001"), events);
        // The load fails with 20001, and the error URL is sent with the macro replaced by 200.
        assertEquals(1, requestsOf("/error?code=200", 1));
    }

    @Test
    public void aTrackingUrlThatFailsLeavesTheNextOnesSentAndTheirThreadsEnd() throws Exception {
        registerMedia(server);
        // Puts a failing impression URL ahead of the real one.
        player.loadXml(GNAdVideoTest.inlineVast(server, true).replace("<Impression>",
                "<Impression>" + server.url("/missing") + "</Impression><Impression>"));
        TestServer.await(() -> events.contains("onVideoReceiveSetting"));
        player.show();
        startPlaying(player, () -> events.contains("onVideoStartPlaying"));
        // The real impression still goes out after the failing one.
        assertEquals(1, requestsOf("/track?e=impression", 1));
        // No GNSTrackingRequest thread is left afterwards, the one for the failing URL included.
        TestServer.await(() -> TestServer.threads("GNSTrackingRequest") == 0);
    }

    @Test
    public void afterAPlayerErrorInPlayTheViewLoadsAgain() throws Exception {
        registerMedia(server);
        player.loadUrl(server.url("/vast").toString());
        TestServer.await(() -> events.contains("onVideoReceiveSetting"));
        player.show();
        startPlaying(player, () -> events.contains("onVideoStartPlaying"));
        VideoView videoView = TestServer.findViews(player, VideoView.class).get(0);
        // Feeds a player error to the view's error listener mid-play.
        shadowOf(videoView).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        events.clear();
        // A different media path is used, because a media URL that failed in the player is not
        // tried again, as the last test shows.
        player.loadXml(GNAdVideoTest.inlineVast(server, true).replace("/media.mp4", "/other.mp4"));
        TestServer.await(() -> !events.isEmpty());
        assertEquals(List.of("onVideoReceiveSetting"), events);
    }

    @Test
    public void aMediaFileOverTheSizeLimitFailsAndIsNotCached() throws Exception {
        String large = server.url("/large.mp4").toString();
        // Counts downloader threads before the load, so the wait below checks only that this
        // download's thread has ended.
        long downloaders = TestServer.threads("GNSMediaDownloader");
        player.loadXml(GNAdVideoTest.inlineVast(server, true).replace(server.url("/media.mp4").toString(), large));
        // The oversized file fails with 21011 and leaves no disk-cache entry under its URL.
        TestServer.await(() -> events.contains("onVideoFailWithError 21011"));
        TestServer.await(() -> TestServer.threads("GNSMediaDownloader") == downloaders);
        assertFalse(GNSCacheService.containsKeyDiskCache(large));
    }

    @Test
    public void loadXmlReadsTheVastWithoutARequest() throws Exception {
        registerMedia(server);
        // The VAST is read from the string, and the view still becomes ready.
        player.loadXml(GNAdVideoTest.inlineVast(server, true));
        TestServer.await(() -> !events.isEmpty());
        assertEquals(List.of("onVideoReceiveSetting"), events);
        assertTrue(player.isReady());
    }

    @Test
    public void aBadVastOrAMediaUrlThatFailedBeforeIsAnError() throws Exception {
        // HTML instead of VAST, and a VAST without media, each fail with 20011.
        player.loadXml("<html><body>not a VAST document</body></html>");
        TestServer.await(() -> !events.isEmpty());
        player.loadXml(GNAdVideoTest.inlineVast(server, false));
        // Waits for exactly two events, one for each load.
        TestServer.await(() -> events.size() == 2);
        assertEquals(List.of("onVideoFailWithError 20011", "onVideoFailWithError 20011"), events);

        // A media file that the device could not play is not tried again.
        events.clear();
        registerMedia(server);
        player.loadUrl(server.url("/vast").toString());
        TestServer.await(() -> !events.isEmpty());
        player.show();
        TestServer.await(() -> !TestServer.findViews(player, VideoView.class).isEmpty());
        VideoView videoView = TestServer.findViews(player, VideoView.class).get(0);
        // The error's what value, MEDIA_ERROR_UNKNOWN, reaches the listener as code 1.
        shadowOf(videoView).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // A new player view loading the same VAST fails with 21012, so the failed media URL is
        // remembered beyond the first view.
        newPlayer().loadUrl(server.url("/vast").toString());
        TestServer.await(() -> events.size() == 3);
        assertEquals(List.of("onVideoReceiveSetting", "onVideoFailWithError 1", "onVideoFailWithError 21012"), events);
    }
}

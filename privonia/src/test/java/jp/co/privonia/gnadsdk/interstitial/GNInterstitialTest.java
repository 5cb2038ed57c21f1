package jp.co.privonia.gnadsdk.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import java.net.URLEncoder;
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
public class GNInterstitialTest {

    private MockWebServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private GNInterstitial interstitial() {
        // Zone 2001 is sent to the server as the zoneid parameter.
        GNInterstitial interstitial = new GNInterstitial(activity, 2001);
        interstitial.setTestMode(true);
        // In test mode, loads go to the mock server's /yie/ld/ms path.
        interstitial.setTestSdkBaseUrl(server.url("/yie/ld/ms").toString());
        interstitial.setListener(new GNInterstitial.GNInterstitialListener() {
            public void onReceiveSetting() { events.add("onReceiveSetting"); }
            public void onFailedToReceiveSetting() { events.add("onFailedToReceiveSetting"); }
        });
        interstitial.setDialoglistener(new GNInterstitial.GNInterstitialDialogListener() {
            public void onButtonClick(int button) { events.add("onButtonClick " + button); }
            public void onClose() { events.add("onClose"); }
        });
        return interstitial;
    }

    static String answer(String html, String counters) throws Exception {
        // The HTML is URL-encoded into js_tag, and counters are spliced in raw after it, so they
        // must start with a comma, as in ",\"inters_rate\":0".
        return "{\"ads\":[{\"js_tag\":\"" + URLEncoder.encode(html, "UTF-8") + "\"" + counters + "}]}";
    }

    private void load(GNInterstitial interstitial, int expectedEvents) {
        interstitial.load(activity);
        // Waits until events holds the given total, which counts events already in the list.
        TestServer.await(() -> events.size() >= expectedEvents);
    }

    /** The activity that show started, run as the device runs it. */
    private GNInterstitialActivity shownActivity() {
        // show only records the started intent in the shadow; taking it here consumes it, so each
        // show is matched by one call.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GNInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the activity from that intent and runs it through its lifecycle.
        return Robolectric.buildActivity(GNInterstitialActivity.class, intent).setup().get();
    }

    private static WebView page(Activity shown) {
        // The first WebView found below the shown activity's window.
        return TestServer.findViews(shown.getWindow().getDecorView(), WebView.class).get(0);
    }

    @Test
    public void theTagIsShownFullScreenAndAButtonOfThePageEndsIt() throws Exception {
        String html = "<a href=\"privonia://interstitial-button?id=2\">OK</a>";
        server.enqueue(TestServer.json(answer(html, ",\"inters_cnt\":0,\"inters_rate\":100")));
        GNInterstitial interstitial = interstitial();
        load(interstitial, 1);
        assertEquals(List.of("onReceiveSetting"), events);
        RecordedRequest request = server.takeRequest();
        assertEquals("2001", request.getRequestUrl().queryParameter("zoneid"));
        // The inters_cnt query parameter starts at 0.
        assertEquals("0", request.getRequestUrl().queryParameter("inters_cnt"));

        assertTrue(interstitial.show(activity));
        GNInterstitialActivity shown = shownActivity();
        WebView webView = page(shown);
        // The page receives the HTML decoded back from js_tag.
        assertEquals(html, shadowOf(webView).getLastLoadDataWithBaseURL().data);

        // Calling the WebView client directly acts as a tap on the link, and id 2 reaches
        // onButtonClick.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "privonia://interstitial-button?id=2");
        assertEquals(List.of("onReceiveSetting", "onButtonClick 2"), events);
        assertTrue(shown.isFinishing());
        // A button click finishes the activity and ends the dialog.
        assertFalse(interstitial.isDialogShowing());

        // The next load may start, and back closes the screen.
        server.enqueue(TestServer.json(answer("<p>next</p>", "")));
        // The total of 3 includes the two earlier events.
        load(interstitial, 3);
        assertTrue(interstitial.show(activity));
        shown = shownActivity();
        // Back closes the screen and brings onClose.
        shown.onBackPressed();
        assertEquals(List.of("onReceiveSetting", "onButtonClick 2", "onReceiveSetting", "onClose"), events);
        assertTrue(shown.isFinishing());
    }

    @Test
    public void aPreloadedTagIsReadyOnlyOnceThePageHasLoaded() throws Exception {
        server.enqueue(TestServer.json(answer("<p>preloaded</p>", ",\"preload\":true")));
        GNInterstitial interstitial = interstitial();
        interstitial.load(activity);
        // With preload on, the load puts a WebView into the static interstitial view and loads the
        // HTML into it; the wait is for that load to start.
        TestServer.await(() -> shadowOf((WebView) GNInterstitial.getStaticIntersView().getChildAt(0)).getLastLoadDataWithBaseURL() != null);
        assertTrue(events.isEmpty());
        // Until the page finishes, there is no callback and show fails.
        assertFalse(interstitial.show(activity));

        WebView webView = (WebView) GNInterstitial.getStaticIntersView().getChildAt(0);
        // Finishing the page brings onReceiveSetting.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        TestServer.await(() -> !events.isEmpty());
        assertEquals(List.of("onReceiveSetting"), events);
        assertTrue(interstitial.show(activity));
        // The shown activity uses the same preloaded WebView object.
        assertTrue(page(shownActivity()) == webView);
    }

    @Test
    public void aZeroShowRateOrAReachedLimitStopsTheNextLoadWithoutARequest() throws Exception {
        server.enqueue(TestServer.json(answer("<p>a</p>", ",\"inters_rate\":0")));
        GNInterstitial interstitial = interstitial();
        load(interstitial, 1);
        assertTrue(interstitial.show(activity));
        shownActivity().onBackPressed();
        events.clear();
        // The stored rate of 0 fails the next load before any request is made, as the request
        // count shows.
        load(interstitial, 1);
        assertEquals(List.of("onFailedToReceiveSetting"), events);
        assertEquals(1, server.getRequestCount());

        // With inters_cnt 3 and inters_limit 3 in the answer, the load after a show also fails
        // without a request.
        server.enqueue(TestServer.json(answer("<p>b</p>", ",\"inters_cnt\":3,\"inters_limit\":3")));
        GNInterstitial limited = interstitial();
        events.clear();
        load(limited, 1);
        assertTrue(limited.show(activity));
        shownActivity().onBackPressed();
        events.clear();
        load(limited, 1);
        assertEquals(List.of("onFailedToReceiveSetting"), events);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void offlineTheDefaultHtmlStandsInOrTheLoadFails() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network.
        shadowOf(cm).setActiveNetworkInfo(null);
        GNInterstitial interstitial = interstitial();
        // show before any load fails.
        assertFalse(interstitial.show(activity));
        load(interstitial, 1);
        assertEquals(List.of("onFailedToReceiveSetting"), events);

        // A default HTML lets the offline load succeed and is shown in place of a fetched tag.
        interstitial.setDefaultHtml("<p>default</p>");
        load(interstitial, 2);
        assertEquals(List.of("onFailedToReceiveSetting", "onReceiveSetting"), events);
        assertTrue(interstitial.show(activity));
        WebView webView = page(shownActivity());
        assertEquals("<p>default</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        // Neither load reached the server.
        assertEquals(0, server.getRequestCount());
    }
}

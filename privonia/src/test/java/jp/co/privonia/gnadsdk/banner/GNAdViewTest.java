/*
 * Exercises GNAdView end to end against a local HTTPS server. startBanner attaches a banner for
 * zone 1001, and answers are queued as JSON built by ad. The helpers find the WebView in the
 * pager's slots that received the HTML and play the web view's part, reporting the page as loaded
 * or a link as clicked. The tests cover the request's query, when onReceiveAd fires, the close
 * button, which browser a click opens, rotation by cycle, backoff after failures, and the URL
 * GNAdLoader builds. ad, slotWebViews and loadedWebView are package-visible and also used by the
 * mediation and multi-zone tests.
 */
package jp.co.privonia.gnadsdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GNAdViewTest {

    private MockWebServer server;
    private Activity activity;
    /**
     * The activity's content view; banners are added here, and the window-focus test counts the
     * listeners on its ViewTreeObserver.
     */
    private FrameLayout root;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The HTML is URL-encoded as UTF-8 into js_tag, and detectblank is always false. When
     * closeButton is not null, it is appended as raw JSON under close_button. For example,
     * ad("<p>x</p>", 0, 2, null) gives
     * {"js_tag":"%3Cp%3Ex%3C%2Fp%3E","cycle":0,"browser_type":2,"detectblank":false}.
     */
    static String ad(String html, int cycle, int browserType, String closeButton) throws Exception {
        return "{\"js_tag\":\"" + URLEncoder.encode(html, "UTF-8") + "\",\"cycle\":" + cycle
                + ",\"browser_type\":" + browserType + ",\"detectblank\":false"
                + (closeButton != null ? ",\"close_button\":" + closeButton : "") + "}";
    }

    /**
     * shouldStartInternalBrowser is the value that onShouldStartInternalBrowserWithClick returns.
     * true makes the SDK leave the click alone, as aTapOpensTheBrowserThatTheBannerAsksFor shows.
     * Every callback records its name, and the click callback also records the URL.
     */
    private GNAdView startBanner(boolean shouldStartInternalBrowser) {
        GNAdView adView = new GNAdView(activity, GNAdSize.W320H50);
        root.addView(adView);
        adView.setAppId("1001");
        adView.setListener(new GNAdEventListener() {
            public void onReceiveAd(GNAdView v) { events.add("onReceiveAd"); }
            public void onFaildToReceiveAd(GNAdView v) { events.add("onFaildToReceiveAd"); }
            public void onAdHidden(GNAdView v) { events.add("onAdHidden"); }
            public void onStartExternalBrowser(GNAdView v) { events.add("onStartExternalBrowser"); }
            public void onStartInternalBrowser(GNAdView v) { events.add("onStartInternalBrowser"); }
            public void onTerminateInternalBrowser(GNAdView v) { events.add("onTerminateInternalBrowser"); }
            public boolean onShouldStartInternalBrowserWithClick(String url) {
                events.add("onShouldStartInternalBrowserWithClick " + url);
                return shouldStartInternalBrowser;
            }
        });
        adView.setTestMode(true);
        adView.setTestSdkBaseUrl(server.url("/yie/ld/ms").toString());
        adView.startAdLoop();
        return adView;
    }

    /**
     * The web views of the pager's two slots: the device loads a banner there before the pager
     * attaches it.
     */
    static List<WebView> slotWebViews(GNAdView adView) throws Exception {
        // The private field named pager on GNAdPager holds the array of GNAdWebView slots; slots
        // can be null and are skipped.
        Field slots = GNAdPager.class.getDeclaredField("pager");
        slots.setAccessible(true);
        List<WebView> webViews = new ArrayList<>();
        for (GNAdWebView slot : (GNAdWebView[]) slots.get(adView.pager)) {
            if (slot != null) {
                // The WebView sits inside each GNAdWebView, so the slot's whole view tree is
                // searched.
                webViews.addAll(TestServer.findViews(slot, WebView.class));
            }
        }
        return webViews;
    }

    /** The banner's web view once the SDK has put the HTML into it. */
    static WebView loadedWebView(GNAdView adView, String html) throws Exception {
        // A one-element array lets the lambda hand the matching view back out of await.
        WebView[] found = new WebView[1];
        TestServer.await(() -> {
            for (WebView w : slotWebViews(adView)) {
                // Robolectric keeps the last loadDataWithBaseURL call, which stays null until the
                // SDK has loaded something into that view.
                ShadowWebView.LoadDataWithBaseURL data = shadowOf(w).getLastLoadDataWithBaseURL();
                // A substring match is used because the SDK wraps the tag in more HTML;
                // GNBannerTest shows a body element around it.
                if (data != null && data.data.contains(html)) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The host's part: the web view reports the page as loaded. */
    static void finishPage(WebView webView) {
        // Calls the WebViewClient that the SDK installed, as the device would when a page ends;
        // the URL passed is not inspected by these tests.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
    }

    @Test
    public void showsTheServersBannerAndReportsItOnceThePageHasLoaded() throws Exception {
        // A tag with a link and an image; the red 20x20 close_button is what makes the close
        // button show later.
        String html = "<a href=\"https://landing.test/\"><img src=\"banner.png\"></a>";
        server.enqueue(TestServer.json("{\"ads\":[" + ad(html, 0, 2,
                "{\"color\":\"#FF0000\",\"width\":20,\"height\":20}") + "]}"));

        GNAdView adView = startBanner(false);
        WebView webView = loadedWebView(adView, html);
        // The first request carries the test base path, the zone id and the app id (both 1001),
        // the SDK version, and Robolectric's default package name as ap_id.
        RecordedRequest request = server.takeRequest();
        assertEquals("/yie/ld/ms", request.getRequestUrl().encodedPath());
        assertEquals("1001", request.getRequestUrl().queryParameter("zoneid"));
        assertEquals("1001", request.getRequestUrl().queryParameter("app_id"));
        assertEquals("8.7.3", request.getRequestUrl().queryParameter("ver"));
        assertEquals("org.robolectric.default", request.getRequestUrl().queryParameter("ap_id"));
        // No callback has run yet, because loading the HTML alone does not report the ad.
        assertTrue(events.isEmpty());

        finishPage(webView);
        // onReceiveAd comes only after the page has finished loading.
        assertEquals(List.of("onReceiveAd"), events);
        // The load's thread ends with its request.
        TestServer.await(() -> TestServer.threads("GNAdLoader") == 0);

        // close_button shows the close button; a tap on it hides the banner.
        ImageButton close = TestServer.findViews(adView, ImageButton.class).get(0);
        // The button is visible because close_button gave both a colour and a non-zero size.
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertEquals(List.of("onReceiveAd", "onAdHidden"), events);
        // Hiding the banner also removes it from its parent.
        assertNull(adView.getParent());
    }

    /**
     * Three banners run in turn, each with its own queued answer. events is cleared between them
     * so that each list holds only that banner's callbacks.
     */
    @Test
    public void aTapOpensTheBrowserThatTheBannerAsksFor() throws Exception {
        server.enqueue(TestServer.json("{\"ads\":[" + ad("<p>external</p>", 0, 2, null) + "]}"));
        GNAdView external = startBanner(false);
        WebView webView = loadedWebView(external, "<p>external</p>");
        finishPage(webView);
        // With browser_type 2, a click starts an ACTION_VIEW intent for the clicked URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://landing.test/a");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://landing.test/a", intent.getDataString());
        assertTrue(events.contains("onStartExternalBrowser"));

        // A listener that handles the click itself keeps the external browser shut.
        events.clear();
        server.enqueue(TestServer.json("{\"ads\":[" + ad("<p>handled</p>", 0, 2, null) + "]}"));
        GNAdView handled = startBanner(true);
        webView = loadedWebView(handled, "<p>handled</p>");
        // finishPage is left out here, so no onReceiveAd enters the list, and it holds only the
        // click callback.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://landing.test/b");
        // Because the listener returned true, no activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("onShouldStartInternalBrowserWithClick https://landing.test/b"), events);

        // browser_type 1 opens the internal browser.
        events.clear();
        server.enqueue(TestServer.json("{\"ads\":[" + ad("<p>internal</p>", 0, 1, null) + "]}"));
        GNAdView internal = startBanner(false);
        webView = loadedWebView(internal, "<p>internal</p>");
        // With browser_type 1, the click starts GNAdWebActivity with the URL in the URL extra. The
        // expected list holds no click callback, only onStartInternalBrowser.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://landing.test/c");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GNAdWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://landing.test/c", intent.getStringExtra("URL"));
        assertEquals(List.of("onStartInternalBrowser"), events);
    }

    /**
     * A cycle of 15 becomes 15000 ms (see GNBannerTest). The 25 s wait covers it, because each
     * await step moves the looper's clock forward.
     */
    @Test
    public void aPositiveCycleLoadsTheNextAnswerInPlaceOfTheBanner() throws Exception {
        server.enqueue(TestServer.json("{\"ads\":[" + ad("<p>first</p>", 15, 2, null) + "]}"));
        server.enqueue(TestServer.json("{\"ads\":[" + ad("<p>second</p>", 15, 2, null) + "]}"));
        GNAdView adView = startBanner(false);
        finishPage(loadedWebView(adView, "<p>first</p>"));

        // The rotation timer asks again after the 15 s cycle.
        TestServer.await(() -> server.getRequestCount() == 2, 25000);
        WebView second = loadedWebView(adView, "<p>second</p>");
        finishPage(second);
        // Once the second page has finished, the banner holds only the second web view, so the new
        // ad replaced the old one instead of being added beside it.
        TestServer.await(() -> TestServer.findViews(adView, WebView.class).size() == 1
                && TestServer.findViews(adView, WebView.class).get(0) == second);
        assertEquals(List.of("onReceiveAd", "onReceiveAd"), events);
    }

    @Test
    public void aYdnTagIsLoadedIntoTheWebViewToo() throws Exception {
        // The ydn marker gives the tag type 1, yet the tag still goes into the web view and is
        // reported like any other.
        String html = "<!-- privonia_sdk_tagtype_ydn --><p>ydn</p>";
        server.enqueue(TestServer.json("{\"ads\":[" + ad(html, 0, 2, null) + "]}"));
        GNAdView adView = startBanner(false);
        finishPage(loadedWebView(adView, html));
        assertEquals(List.of("onReceiveAd"), events);
    }

    /**
     * The cycles run 15, then 0, then 15. startLoadNewAd forces the second and third loads, and
     * the fourth request is awaited with no manual start.
     */
    @Test
    public void aPositiveCycleAfterACycleOfZeroStartsTheLoopAgain() throws Exception {
        server.enqueue(TestServer.json("{\"ads\":[" + ad("<p>first</p>", 15, 2, null) + "]}"));
        server.enqueue(TestServer.json("{\"ads\":[" + ad("<p>second</p>", 0, 2, null) + "]}"));
        server.enqueue(TestServer.json("{\"ads\":[" + ad("<p>third</p>", 15, 2, null) + "]}"));
        server.enqueue(TestServer.json("{\"ads\":[" + ad("<p>fourth</p>", 15, 2, null) + "]}"));
        GNAdView adView = startBanner(false);
        finishPage(loadedWebView(adView, "<p>first</p>"));
        adView.startLoadNewAd();
        finishPage(loadedWebView(adView, "<p>second</p>"));
        adView.startLoadNewAd();
        finishPage(loadedWebView(adView, "<p>third</p>"));

        // The rotation timer asks again after the 15 s cycle.
        TestServer.await(() -> server.getRequestCount() == 4, 25000);
    }

    @Test
    public void trackingTheTerminalSendsItsIdAndAClearedViewLeavesTheWindowsFocus() throws Exception {
        // The banner is built by hand so that tracking can be turned on before the view is
        // attached and its loop is started.
        server.enqueue(TestServer.json("{\"ads\":[" + ad("<p>tracked</p>", 0, 2, null) + "]}"));
        GNAdView adView = new GNAdView(activity, GNAdSize.W320H50);
        adView.setTrackingTerminalEnabled(true);
        root.addView(adView);
        adView.setAppId("1001");
        adView.setTestMode(true);
        adView.setTestSdkBaseUrl(server.url("/yie/ld/ms").toString());
        adView.startAdLoop();
        loadedWebView(adView, "<p>tracked</p>");
        // With tracking on, the request carries a non-empty a_adid.
        assertTrue(server.takeRequest().getRequestUrl().queryParameter("a_adid").length() > 0);

        // Once cleared, the view no longer listens to the window's focus.
        ViewTreeObserver observer = root.getViewTreeObserver();
        // Robolectric's ViewTreeObserver keeps focus listeners in a private list, which is read by
        // reflection and counted before clearAdView.
        int listeners = ((List<?>) ReflectionHelpers.getField(observer, "mOnWindowFocusListeners")).size();
        adView.clearAdView();
        // Clearing the banner removes exactly one window-focus listener.
        assertEquals(listeners - 1, ((List<?>) ReflectionHelpers.getField(observer, "mOnWindowFocusListeners")).size());
    }

    @Test
    public void theRequestUrlTakesTheTestBaseUrlOnlyInTestMode() throws Exception {
        // GNAdLoader is built directly. adTagURL is read through reflection after each
        // setAdTagRequestURL call, which builds the URL from the settings at that moment.
        GNAdLoader loader = new GNAdLoader(jp.co.privonia.gnadsdk.common.GNAdLogger.getInstance(), activity);
        loader.setAppId("1001");
        loader.setTestSdkBaseUrl("https://localhost/ignored");
        loader.setApName("app");
        // Without mediation and with false, the path is /yie/ld/ms with yield=1 and ap_name. The
        // test base URL is ignored because test mode is off.
        loader.setAdTagRequestURL(false);
        String url = adTagURL(loader);
        assertTrue(url, url.startsWith("https://") && url.contains("/yie/ld/ms?ver=8.7.3&zoneid=1001&app_id=1001&yield=1&ap_name=app"));

        loader.setUsingMediation(true);
        // With mediation on and true, the path is /yie/ld/sm, and ad_blank=1 and tkf=1 follow
        // yield=1.
        loader.setAdTagRequestURL(true);
        url = adTagURL(loader);
        assertTrue(url, url.contains("/yie/ld/sm?ver=8.7.3&zoneid=1001&app_id=1001&yield=1&ad_blank=1&tkf=1"));

        // In test mode the test base URL is used as it is, and the query is appended straight
        // after it.
        loader.setTestMode(true);
        loader.setTestSdkBaseUrl("https://localhost/test");
        loader.setAdTagRequestURL(false);
        assertTrue(adTagURL(loader).startsWith("https://localhost/test?ver=8.7.3&zoneid=1001"));
    }

    /**
     * Reads the private adTagURL field, which holds the URL that the last setAdTagRequestURL call
     * built.
     */
    private static String adTagURL(GNAdLoader loader) throws Exception {
        Field field = GNAdLoader.class.getDeclaredField("adTagURL");
        field.setAccessible(true);
        return (String) field.get(loader);
    }

    /**
     * loadFailed is called directly, in a row. After the third call loopCycle is 600000 ms (ten
     * minutes), the fourth call keeps the loop running, and the fifth call disables it.
     */
    @Test
    public void theThirdFailureInARowSlowsTheLoopAndTheFifthStopsIt() throws Exception {
        GNAdView adView = startBanner(false);
        for (int i = 0; i < 3; i++) {
            adView.loadFailed();
        }
        // The third slows the loop to one try in ten minutes.
        Field loopCycle = GNAdPager.class.getDeclaredField("loopCycle");
        loopCycle.setAccessible(true);
        assertEquals(600000, loopCycle.get(adView.pager));
        adView.loadFailed();
        assertFalse(adView.pager.isLoopDisabled());
        adView.loadFailed();
        assertTrue(adView.pager.isLoopDisabled());
        // Each of the five failures reports onFaildToReceiveAd once.
        assertEquals(5, events.stream().filter("onFaildToReceiveAd"::equals).count());
    }

    @Test
    public void anEmptyOrBrokenAnswerFailsTheLoad() {
        // An empty ads array fails the load; GNBannerTest shows that fromJson gives this case code
        // 30003.
        server.enqueue(TestServer.json("{\"ads\":[]}"));
        startBanner(false);
        TestServer.await(() -> events.contains("onFaildToReceiveAd"));

        events.clear();
        // A truncated answer fails the load too; GNBannerTest shows code 30002 for it.
        server.enqueue(TestServer.json("{\"ads\":[{\"js_tag\":"));
        startBanner(false);
        TestServer.await(() -> events.contains("onFaildToReceiveAd"));
    }

    @Test
    public void anEmptyAppIdIsRejected() {
        // An empty app id is rejected as soon as it is set, with E002 in the message.
        GNAdView adView = new GNAdView(activity, GNAdSize.W320H50);
        try {
            adView.setAppId("");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("[E002]"));
        }
    }
}

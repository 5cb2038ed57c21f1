/*
 * Checks that a banner answer can hand its ad to a mediation adapter, which then shows an AdView
 * from the Google Mobile Ads library instead of the banner's own web view. The adapter is named in
 * one of two ways: by a marked tag inside the ad's HTML, or, with mediation on, by a zones answer
 * that gives an adapter class name. Each test queues JSON answers on a local HTTPS server and
 * starts a banner through startBanner. It then runs the main looper with TestServer.await until
 * the listener has written the expected event into events. Results are judged by counting AdView
 * instances under the banner and by the requests the server recorded.
 */
package jp.co.privonia.gnadsdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.co.privonia.gnadsdk.TestServer;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GNAdViewMediationTest {

    /**
     * A fresh server for each test: setUp starts it and tearDown shuts it down, so answers queued
     * in one test never reach another.
     */
    private MockWebServer server;
    private Activity activity;
    /**
     * The listener appends each callback's name here, in call order; the tests wait on this list
     * and assert against it.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // startBanner finds this view through android.R.id.content and casts it to FrameLayout, so
        // the content view has to be a FrameLayout.
        activity.setContentView(new FrameLayout(activity));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds a W320H50 banner for zone 1001, attaches it, records receive and fail events, and
     * starts its loop against the local server. Test mode is what makes the SDK use the test base
     * URL (see GNAdViewTest). useMediation false relies on a mediation tag in the ad, and true
     * asks for the zones answer.
     */
    private GNAdView startBanner(boolean useMediation) {
        GNAdView adView = new GNAdView(activity, GNAdSize.W320H50);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(adView);
        adView.setAppId("1001");
        adView.setListener(new GNAdEventListener() {
            public void onReceiveAd(GNAdView v) { events.add("onReceiveAd"); }
            public void onFaildToReceiveAd(GNAdView v) { events.add("onFaildToReceiveAd"); }
            public void onAdHidden(GNAdView v) { }
            public void onStartExternalBrowser(GNAdView v) { }
            public void onStartInternalBrowser(GNAdView v) { }
            public void onTerminateInternalBrowser(GNAdView v) { }
            // Returning false leaves the click to the SDK's own browser handling.
            public boolean onShouldStartInternalBrowserWithClick(String url) { return false; }
        });
        adView.useMediation(useMediation);
        adView.setTestMode(true);
        adView.setTestSdkBaseUrl(server.url("/yie/ld/ms").toString());
        adView.startAdLoop();
        return adView;
    }

    /**
     * Puts a JSON description of the adapter, URL-encoded as UTF-8, between two identical markers
     * inside an HTML comment. GNBannerTest shows that the tag counts as mediation only when both
     * markers surround the payload.
     */
    private static String mediationTag(String parameter) throws Exception {
        String info = "{\"class\":\"jp.co.privonia.gnadsdk.mediation.GNAdMediationAdmobAdapter\","
                + "\"parameter\":\"" + parameter + "\",\"label\":\"admob\"}";
        return "<!-- privonia_sdk_tagtype_mediation" + URLEncoder.encode(info, "UTF-8")
                + "privonia_sdk_tagtype_mediation -->";
    }

    /**
     * A one-ad answer with cycle 0 and browser_type 2 and no close button; GNBanner keeps a cycle
     * of 0 as 0.
     */
    private static String answer(String tag) throws Exception {
        return "{\"ads\":[" + GNAdViewTest.ad(tag, 0, 2, null) + "]}";
    }

    @Test
    public void aMediationTagShowsTheAdMobAdaptersView() throws Exception {
        String tag = mediationTag("ca-app-pub-0000/1111");
        server.enqueue(TestServer.json(answer(tag)));
        GNAdView adView = startBanner(false);

        // onReceiveAd is the sign that the adapter delivered its ad.
        TestServer.await(() -> events.contains("onReceiveAd"));
        // Exactly one AdView under the banner shows that the adapter's view took the place of the
        // ad.
        assertEquals(1, TestServer.findViews(adView, AdView.class).size());
        // With the ad shown, the tag goes into the web view, which sends its log.
        WebView webView = GNAdViewTest.loadedWebView(adView, tag);
        // The loaded HTML has to contain the whole mediation tag, markers included.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(tag));
    }

    @Test
    public void anAdapterThatFailsMovesTheBannerOn() throws Exception {
        // The AdMob adapter needs an ad unit id.
        server.enqueue(TestServer.json(answer(mediationTag(""))));
        // A second identical answer is queued because a failed load leads the banner to ask again;
        // the wait below ends only once that second request has arrived.
        server.enqueue(TestServer.json(answer(mediationTag(""))));
        GNAdView adView = startBanner(false);
        TestServer.await(() -> events.contains("onFaildToReceiveAd") && server.getRequestCount() == 2);
        // The failed adapter leaves no AdView behind.
        assertTrue(TestServer.findViews(adView, AdView.class).isEmpty());
        assertTrue(!events.contains("onReceiveAd"));
    }

    /**
     * Builds a zones answer for zone 1001 with one mediation entry: the given adapter class name,
     * a parameter object with a link id and a media id, and an imps list that holds the text IMP.
     */
    private static String zones(String adapterClass) {
        return "{\"zones\":[{\"zoneid\":\"1001\",\"mediation_adnws\":[{\"class\":\"" + adapterClass + "\","
                + "\"parameter\":{\"external_link_id\":\"31\",\"external_link_media_id\":\"ca-app-pub-0000/2222\"},"
                + "\"imps\":[\"IMP\"]}]}]}";
    }

    @Test
    public void aZoneAnswerShowsTheAppsAdapterPlugInAndRequestsTheImpUrl() throws Exception {
        // IMP is replaced with this server's own /imp URL, so the impression request lands here
        // and can be checked.
        server.enqueue(TestServer.json(zones("GNSAdapterAdmobBannerAd").replace("IMP", server.url("/imp?z=1001").toString())));
        // The second answer serves the impression request, whose body the test ignores.
        server.enqueue(TestServer.json("ok"));
        GNAdView adView = startBanner(true);

        TestServer.await(() -> events.contains("onReceiveAd"));
        assertEquals(1, TestServer.findViews(adView, AdView.class).size());
        // The first recorded request is the zones request itself and is skipped.
        server.takeRequest();
        // The request after it has to be the impression URL taken from imps.
        assertEquals("/imp?z=1001", server.takeRequest().getPath());
    }

    @Test
    public void aZoneAnswerNamingAnAdapterTheAppLacksFails() throws Exception {
        // The same failing answer is queued twice; by the time the failure is reported, the test
        // expects both to have been requested.
        server.enqueue(TestServer.json(zones("GNSAdapterMissingBannerAd")));
        server.enqueue(TestServer.json(zones("GNSAdapterMissingBannerAd")));
        startBanner(true);
        TestServer.await(() -> events.contains("onFaildToReceiveAd"));
        assertEquals(2, server.getRequestCount());
    }
}

/*
 * Unit tests of GNBanner that need no server. They check how the constructor turns the cycle into
 * milliseconds and reads the tag type from markers in the tag. They also check how fromJson fills
 * a list from an answer, reusing the GNBanner objects already in it, and which GNSException code
 * each bad answer gives. The constructor takes the cycle in seconds, the browser type, the tag and
 * a boolean, as the calls here pass them.
 */
package jp.co.privonia.gnadsdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URLEncoder;
import java.util.ArrayList;

import jp.co.privonia.gnadsdk.common.GNSException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GNBannerTest {

    @Test
    public void theCycleIsClampedToFifteenToOneHundredTwentySeconds() {
        // Seconds become milliseconds within 15 to 120 s: 5 rises to 15000, 60 gives 60000, and
        // 300 falls to 120000. A cycle of 0 or below gives 0.
        assertEquals(15000, new GNBanner(5, 2, "", false).cycle);
        assertEquals(60000, new GNBanner(60, 2, "", false).cycle);
        assertEquals(120000, new GNBanner(300, 2, "", false).cycle);
        assertEquals(0, new GNBanner(0, 2, "", false).cycle);
        assertEquals(0, new GNBanner(-3, 2, "", false).cycle);
    }

    @Test
    public void theTagTypeComesFromTheMarkersInTheTag() throws Exception {
        assertEquals(0, new GNBanner(0, 2, "<p>plain</p>", false).getTagType());
        // Without a marker the type is 0; the ydn marker gives 1.
        assertEquals(1, new GNBanner(0, 2, "<!-- privonia_sdk_tagtype_ydn -->", false).getTagType());

        String admob = "{\"class\":\"jp.co.privonia.gnadsdk.mediation.GNAdMediationAdmobAdapter\","
                + "\"parameter\":\"unit-1\",\"label\":\"top\"}";
        // The payload is URL-encoded JSON between two mediation markers; its class, parameter and
        // label are read back out below.
        GNBanner banner = new GNBanner(0, 2, "<!--privonia_sdk_tagtype_mediation"
                + URLEncoder.encode(admob, "UTF-8") + "privonia_sdk_tagtype_mediation-->", false);
        assertEquals(2, banner.getTagType());
        // The adapter class gives subtype 3, and parameter and label come straight from the JSON.
        assertEquals(3, banner.getTagSubtype());
        assertEquals("unit-1", banner.getMediationParameter());
        assertEquals("top", banner.getMediationLabel());

        String other = URLEncoder.encode("{\"class\":\"com.example.Other\",\"parameter\":\"p\"}", "UTF-8");
        banner = new GNBanner(0, 2, "<!--privonia_sdk_tagtype_mediation" + other + "privonia_sdk_tagtype_mediation-->", false);
        assertEquals(2, banner.getTagType());
        // Any other class still gives type 2, but subtype 0.
        assertEquals(0, banner.getTagSubtype());

        // One marker alone carries no payload.
        assertEquals(0, new GNBanner(0, 2, "<!--privonia_sdk_tagtype_mediation" + other + "-->", false).getTagType());
    }

    /**
     * An ad with cycle 30, browser_type 1 and detectblank true, whose js_tag is the URL-encoded
     * <p>ad</p>.
     */
    private static String ad(String closeButton) {
        return "{\"js_tag\":\"%3Cp%3Ead%3C%2Fp%3E\",\"cycle\":30,\"browser_type\":1,\"detectblank\":true"
                + (closeButton != null ? ",\"close_button\":" + closeButton : "") + "}";
    }

    @Test
    public void theCloseButtonShowsOnlyWithAColourAndASize() throws Exception {
        // Four ads in one answer: a full close button, width 0, no colour, and no close_button at
        // all. Only the first shows a button.
        ArrayList<GNBanner> banners = GNBanner.fromJson("{\"ads\":[" + ad("{\"color\":\"#000000\",\"width\":20,\"height\":10}")
                + "," + ad("{\"color\":\"#000000\",\"width\":0,\"height\":10}")
                + "," + ad("{\"width\":20,\"height\":10}") + "," + ad(null) + "]}", new ArrayList<GNBanner>());
        assertEquals(4, banners.size());
        assertTrue(banners.get(0).showCloseButton);
        assertEquals(20, banners.get(0).closeButtonWidth);
        assertFalse(banners.get(1).showCloseButton);
        assertFalse(banners.get(2).showCloseButton);
        assertFalse(banners.get(3).showCloseButton);
        // browser_type 1 maps to INTERNAL, and 2 maps to EXTERNAL below.
        assertEquals(GNBrowserType.INTERNAL, banners.get(0).browserType);
        assertTrue(banners.get(0).tag.contains("<p>ad</p>"));

        // A later answer updates the list in place and drops what it no longer has.
        GNBanner first = banners.get(0);
        // The second answer, with one ad, goes into the same list. The list shrinks to one, and
        // the first object is kept with its fields overwritten; the new tag ends up wrapped in a
        // body element.
        GNBanner.fromJson("{\"ads\":[{\"js_tag\":\"next\",\"cycle\":0,\"browser_type\":2,\"detectblank\":false}]}", banners);
        assertEquals(1, banners.size());
        assertTrue(first == banners.get(0));
        assertFalse(first.showCloseButton);
        assertTrue(first.tag.contains("<body>next</body>"));
        assertEquals(GNBrowserType.EXTERNAL, first.browserType);
    }

    @Test
    public void aBrokenOrEmptyAnswerIsAnError() {
        // 30002 covers truncated JSON, an answer without ads, and an ad without js_tag; 30003
        // covers an empty ads array.
        assertCode(30002, "{\"ads\":[{\"js_tag\":");
        assertCode(30002, "{\"zones\":[]}");
        assertCode(30002, "{\"ads\":[{\"cycle\":30}]}");
        assertCode(30003, "{\"ads\":[]}");
    }

    /**
     * fromJson must throw for the given JSON; fail(json) names the answer that slipped through.
     */
    private static void assertCode(int code, String json) {
        try {
            GNBanner.fromJson(json, new ArrayList<GNBanner>());
            fail(json);
        } catch (GNSException e) {
            assertEquals(code, e.getCode());
        }
    }
}

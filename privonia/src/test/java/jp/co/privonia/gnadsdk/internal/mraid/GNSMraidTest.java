/*
 * Checks that GNSMraid passes the default WebView state to the creative by loading a javascript:
 * URL that calls window.mraidbridge.setState with the state's name in lower case.
 */
package jp.co.privonia.gnadsdk.internal.mraid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GNSMraidTest {

    @Test
    public void theDefaultStateReachesTheCreativeByItsName() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        new GNSMraid(RuntimeEnvironment.getApplication(), webView, GNAdLogger.getInstance(), "test")
                .notifyWebViewStatus(GNSMraid.WebViewStatus.DEFAULT);
        // Robolectric's shadow records the last URL loaded into the WebView.
        assertEquals("javascript:window.mraidbridge.setState(\"default\");", shadowOf(webView).getLastLoadedUrl());
    }
}

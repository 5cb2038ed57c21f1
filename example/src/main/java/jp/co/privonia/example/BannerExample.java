/*
 * Drives the example activity end to end with no assertions, printing what it sees. An HTTPS
 * MockWebServer on localhost serves one ad list, the activity is pointed at it through an intent
 * extra, and the test prints the request URL and the banner HTML. The SDK works off the main
 * thread and posts back to it, so the test alternates idling the main looper with short sleeps. It
 * stops when a web view holding loaded HTML turns up or ten seconds pass, then reports that page
 * as finished so the banner's web view client runs.
 */
package jp.co.privonia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.InetAddress;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs BannerExampleActivity on Robolectric's device against a local stand-in ad server, and plays
 * the device's part: the web view reports the banner's page as loaded. See the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BannerExample {

    @Test
    public void run() throws Exception {
        // The stand-in ad server: HTTPS on localhost, trusted by this JVM.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        // Replaces the process-wide default SSL socket factory, so any HttpsURLConnection created
        // afterwards with the default factory trusts only this self-made certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        MockWebServer server = new MockWebServer();
        // false: the server answers requests directly and does not act as a tunnelling proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // Port 0 lets the system pick a free port; binding to localhost matches the certificate's
        // subject alternative name.
        server.start(InetAddress.getByName("localhost"), 0);
        String banner = "<a href=\"https://landing.example/\"><img src=\"https://localhost/banner.png\" width=\"320\" height=\"50\"></a>";
        // The banner HTML is URL-encoded into js_tag, so its quotes cannot break the JSON string.
        server.enqueue(new MockResponse().setBody("{\"ads\":[{\"js_tag\":\"" + URLEncoder.encode(banner, "UTF-8")
                + "\",\"cycle\":0,\"browser_type\":2,\"detectblank\":false}]}"));

        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra(BannerExampleActivity.EXTRA_AD_SERVER, server.url("/yie/ld/ms").toString());
        BannerExampleActivity activity = Robolectric.buildActivity(BannerExampleActivity.class, intent).setup().get();
        // takeRequest with no timeout blocks until the activity's first ad request arrives.
        System.out.println("request: " + server.takeRequest().getRequestUrl());

        // The device loads the HTML that the SDK put into the banner's web view.
        long end = System.currentTimeMillis() + 10000;
        WebView webView = null;
        while (webView == null && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main thread so far, letting results from background
            // threads reach the views.
            shadowOf(Looper.getMainLooper()).idle();
            webView = findWebView(activity.adView);
            Thread.sleep(20);
        }
        if (webView == null) {
            System.out.println("no banner arrived");
        } else {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
            System.out.println("banner html: " + page.data);
            // Robolectric's web view does not load pages itself, so the finish event is delivered
            // here with the page's own base URL.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, page.baseUrl);
        }
        server.shutdown();
    }

    /**
     * Depth-first search for the first web view that has been given HTML through
     * loadDataWithBaseURL; returns null if there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

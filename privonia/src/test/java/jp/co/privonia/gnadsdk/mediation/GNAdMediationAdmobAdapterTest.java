/*
 * Checks how the mediation adapter turns its comma-separated parameter into a banner request, and
 * how it relays the ad's lifecycle callbacks to the banner listener. Each listener callback
 * appends a line to events, so every assertion compares the full ordered sequence of calls the
 * adapter made. The request helper idles the main looper after each request, so callbacks posted
 * there have run before the list is read.
 */
package jp.co.privonia.gnadsdk.mediation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import jp.co.privonia.gnadsdk.banner.GNAdSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GNAdMediationAdmobAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final GNAdCustomEventBannerListener listener = new GNAdCustomEventBannerListener() {
        // Records whether the loaded view is an AdView, so the first expected entry also checks
        // the kind of view handed back.
        public void onAdLoaded(View view) { events.add("onAdLoaded " + (view instanceof AdView)); }
        public void onAdFailedToLoad(int errorCode) { events.add("onAdFailedToLoad " + errorCode); }
        public void onAdOpened() { events.add("onAdOpened"); }
        public void onAdClicked() { events.add("onAdClicked"); }
        public void onAdClosed() { events.add("onAdClosed"); }
        public void onAdLeftApplication() { events.add("onAdLeftApplication"); }
    };

    private void request(String parameter, Bundle extras) {
        new GNAdMediationAdmobAdapter().requestBannerAd(context, listener, "31", parameter, GNAdSize.W320H50, extras);
        // Runs the tasks queued on the main looper, so a callback the adapter posts there is
        // recorded before the next request starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAdUnitIsTheFirstFieldOfTheParameter() {
        Bundle extras = new Bundle();
        extras.putBoolean("DebugMode", true);
        extras.putString("AdmobTestDevice", "test-device");
        // Only the first comma-separated field is used as the ad unit. This request loads, while a
        // parameter whose first field is empty, and an empty parameter, each fail with code 1, as
        // the expected list shows.
        request("ca-app-pub-0000/1111,extra", extras);
        request(",ca-app-pub-0000/1111", null);
        request("", null);
        assertEquals(List.of("onAdLoaded true", "onAdFailedToLoad 1", "onAdFailedToLoad 1"), events);
    }

    @Test
    public void aClosedAdIsReportedAsAClickThenAClose() {
        GNAdMediationAdmobAdapter adapter = new GNAdMediationAdmobAdapter();
        adapter.requestBannerAd(context, listener, "31", "ca-app-pub-0000/1111", GNAdSize.W320H50, null);
        // The adapter's own callbacks are called directly here. Per the expected list, an open is
        // relayed as an open, and a close is relayed as a click followed by a close.
        adapter.onAdOpened();
        adapter.onAdClosed();
        assertEquals(List.of("onAdOpened", "onAdClicked", "onAdClosed"), events);
    }
}

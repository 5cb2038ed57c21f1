/*
 * Loads an AdMob banner on behalf of the SDK's custom-event banner interface and relays the
 * outcome to the SDK listener. requestBannerAd reads options from the bundle and checks the
 * parameter string and size, then builds an AdView with this object as its AdListener and starts
 * the load. AdMob's callbacks later forward to the listener stored during the request, and they
 * report the stored AdView on success. onPause, onResume and onDestroy act on that same AdView,
 * and onDestroy releases both the view and the listener.
 */
package jp.co.privonia.gnadsdk.mediation;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.List;

import jp.co.privonia.gnadsdk.banner.GNAdSize;

/**
 * Class that loads Admob banner ads.
 */
public class GNAdMediationAdmobAdapter extends AdListener implements GNAdCustomEventBanner {

    /**
     * Turns on the info logs in each callback. It is set from the bundle on each request and keeps
     * its last value when the bundle is null.
     */
    private boolean debugMode = false;
    private String testDevice = null;
    private AdView adView = null;
    private GNAdCustomEventBannerListener listener = null;

    /**
     * Requests to load ad.
     *
     * @param context Context.
     * @param listener Listener to which the result is returned.
     * @param adspotId The ad spot ID used for logging.
     * @param parameter The parameter used for this adapter.
     * @param size Banner size.
     * @param additionalInformation Other necessary information.
     */
    @Override
    public void requestBannerAd(Context context, GNAdCustomEventBannerListener listener,
                                String adspotId, String parameter, GNAdSize size, Bundle additionalInformation) {
        // Bundle.getBoolean returns false when the key is absent, so debug logging stays off
        // unless the key is set.
        if (additionalInformation != null){
            debugMode = additionalInformation.getBoolean("DebugMode");
        }

        if (additionalInformation != null) {
            // getString gives null when the key is absent, and a null value skips the test-device
            // setup below.
            testDevice = additionalInformation.getString("AdmobTestDevice");
        }

        // Stored so the AdMob callbacks, which arrive later on this object, can reach the caller's
        // listener.
        this.listener = listener;

        if (parameter == null || parameter.length() == 0) {
            Log.e("GNAdSDK", "[GNAdMediationAdmobAdapter] requestBannerAd : " + adspotId +" Mediation Parameter AppId is empty.");
            // Adapter-side failures report code 1 and return before any AdView is created.
            listener.onAdFailedToLoad(1);
            return;
        }

        // Only the first comma-separated field is used as the ad unit ID, so "unitA,extra" gives
        // "unitA". For "," split returns an empty array, which is why the length is checked and
        // adUnitId stays "".
        String[] params = parameter.split(",");
        String adUnitId = "";
        if (params.length > 0) {
            adUnitId = params[0];
        }

        int w = size.w;
        int h = size.h;

        // The only negatives allowed are -1 for width and -2 for height, which AdMob's AdSize
        // treats as full width and automatic height. For example, -1x50 passes and 320x-1 is
        // rejected.
        if ((w < 0 && w != -1) || (h < 0 && h != -2)) {
            Log.e("GNAdSDK", "[GNAdMediationAdmobAdapter] requestBannerAd : " + adspotId +" Invalid GNAdSize:" + size.w + "x" + size.h);
            listener.onAdFailedToLoad(1);
            return;
        }

        AdSize admobAdSize = new AdSize(w, h);

        if (debugMode) {
            Log.i("GNAdSDK", "[GNAdMediationAdmobAdapter] requestBannerAd : " + adspotId + " AdSize=" + admobAdSize.toString() + " adUnitID=" + adUnitId + " start.");
        }

        // Built on the application context rather than the caller's context.
        adView  = new AdView(context.getApplicationContext());
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(admobAdSize);
        // Registering this object routes the load results to the overrides below.
        adView.setAdListener(this);

        AdRequest request = null;

        if (testDevice != null) {
            List<String> testDeviceIds = new ArrayList<String>();
            testDeviceIds.add(AdRequest.DEVICE_ID_EMULATOR);
            testDeviceIds.add(testDevice);

            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            // MobileAds.setRequestConfiguration is process-wide, so the emulator and this device
            // ID stay registered as test devices for later AdMob requests too.
            MobileAds.setRequestConfiguration(configuration);

            AdRequest.Builder builder = new AdRequest.Builder();
            request = builder.build();
        } else {
            AdRequest.Builder builder = new AdRequest.Builder();
            request = builder.build();
        }
        adView.loadAd(request);

    }

    /**
     * @see AdListener#onAdLoaded()
     */
    @Override
    public void onAdLoaded() {
        if (debugMode) {
            Log.i("GNAdSDK", "[GNAdMediationAdmobAdapter] onAdLoaded");
        }
        // Hands the loaded AdView to the SDK, which is responsible for showing it.
        listener.onAdLoaded(adView);
    }

    /**
     * @see AdListener#onAdFailedToLoad(LoadAdError)
     */
    @Override
    public void onAdFailedToLoad(LoadAdError errorCode) {
        if (debugMode) {
            Log.i("GNAdSDK", "[GNAdMediationAdmobAdapter] onAdFailedToLoad");
        }
        // Passes AdMob's own error code through, unlike the fixed code 1 used for the adapter's
        // own checks.
        listener.onAdFailedToLoad(errorCode.getCode());
    }

    /**
     * @see AdListener#onAdClosed()
     */
    @Override
    public void onAdClosed() {
        if (debugMode) {
            Log.i("GNAdSDK", "[GNAdMediationAdmobAdapter] onAdClosed");
        }
        // A close is reported to the SDK as a click followed by a close, in that order.
        listener.onAdClicked();
        listener.onAdClosed();
    }

    /**
     * @see AdListener#onAdOpened()
     */
    @Override
    public void onAdOpened() {
        if (debugMode) {
            Log.i("GNAdSDK", "[GNAdMediationAdmobAdapter] onAdOpened");
        }
        listener.onAdOpened();
    }

    @Override
    public void onDestroy() {
        // The listener is cleared only when an AdView exists, so calling this before any request
        // leaves everything unchanged.
        if (adView != null) {
            adView.destroy();
            adView = null;
            listener = null;
        }
    }

    /**
     * @see GNAdCustomEventBanner#onPause()
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * @see GNAdCustomEventBanner#onResume()
     */
    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }
}

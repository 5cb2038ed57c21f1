/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which the
 * package registries do not serve. It holds only the members this project calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A view that "loads" an ad by answering on the main thread: loaded when an ad unit id and a size
 * are set, else failed with {@link AdRequest#ERROR_CODE_INVALID_REQUEST}. It draws nothing.
 */
public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // The answer is posted to the main looper, so it arrives after loadAd returns, and only
        // once that looper runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                // A missing unit id or size fails through the listener with code 1 here; the real
                // AdView throws IllegalStateException from loadAd instead.
                if (adUnitId != null && !adUnitId.isEmpty() && adSize != null) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST));
                }
            }
        });
    }

    public void destroy() {
        // Dropping the listener makes an answer still queued from loadAd do nothing.
        adListener = null;
    }

    public void pause() {
    }

    public void resume() {
    }
}

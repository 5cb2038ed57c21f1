package jp.co.privonia.gnsadapter;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import jp.co.privonia.gnadsdk.internal.mediation.GNSAdaptee;

/**
 * An ad network adapter as an app ships it beside the SDK, for the tests' own "Test" network. Its
 * ad loads at once when the source's parameter says {"fill":"auto"}; otherwise when the test
 * calls load(). The test closes a shown ad with close(), and rewards its user with reward().
 */
public class GNSAdapterTestFullscreenInterstitialAd extends GNSAdaptee {
    /**
     * Every adapter built is added here, so a test can reach the one the SDK made; the list is
     * static and nothing here clears it between tests.
     */
    public static final List<GNSAdapterTestFullscreenInterstitialAd> instances = new ArrayList<>();
    public boolean shown = false;
    /** What the adapter reports with its show and close: the reward data of a reward video. */
    public Object data;

    public GNSAdapterTestFullscreenInterstitialAd() {
        instances.add(this);
    }

    public void load() {
        // The load notice runs on mActivity's UI thread, so it arrives after this returns.
        mActivity.runOnUiThread(() -> notifyReceiveAd(null));
    }

    public void fail() {
        mActivity.runOnUiThread(() -> notifyFailToLoad(80011, "no fill"));
    }

    public void close() {
        // Close and reward notify at once on the calling thread, unlike load and fail.
        notifyCloseAd(data);
    }

    public void reward(Object reward) {
        notifyReward(reward);
    }

    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public void preload() {
        // Only the exact value "auto" loads at once; anything else waits for the test's load().
        if ("auto".equals(mOptions.getString("fill"))) {
            load();
        }
    }

    @Override
    public void show() {
        shown = true;
        notifyShownAd(data);
    }

    @Override
    public void start() {
    }

    @Override
    public void resume(Activity activity) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void destroy() {
    }
}

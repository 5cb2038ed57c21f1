/*
 * Callbacks from GNAdViewRequest when a banner load ends.
 */
package jp.co.privonia.gnadsdk.banner;

public interface GNAdViewRequestListener {
    void onGNAdViewsLoaded(GNAdView[] adLists);
    void onGNAdViewsFailedToLoad();
    boolean onShouldStartInternalBrowserWithClick(String url);
}

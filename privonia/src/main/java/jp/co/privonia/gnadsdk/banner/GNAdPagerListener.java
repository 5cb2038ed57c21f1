/*
 * Callback interface GNAdPager implements to learn an MRAID check finished.
 */
package jp.co.privonia.gnadsdk.banner;

interface GNAdPagerListener {
    void onMraidCheckComplete();
}

package jp.co.privonia.gnadsdk.banner;

import java.util.ArrayList;

/**
 * Result of one GNAdLoader request, delivered on the main thread.
 */
interface GNAdLoadEventListener {
    /**
     * tags is never null here; a null result goes to loadFailed instead.
     */
    void loadFinished(ArrayList<GNBanner> tags);

    void loadFailed();
}

package jp.co.privonia.gnadsdk.internal.videoplayer;

import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * Listener for MediaDownloader
 *
 */
public interface GNSMediaDownloaderListener {

    /**
     * Call in case of Media File download succeeded.
     *
     */
    void onDownloadSuccess();

    /**
     *
     * Called when the media file is larger than the cache size.
     *
     */
    void onNotPreload();

    /**
     * Call in case of Media File download failed.
     *
     * @param e
     *            Exception at failure
     */
    void onDownloadFailed(GNSException e);
}

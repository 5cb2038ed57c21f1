/*
 * Callbacks an image download task uses to report whether it produced a bitmap.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import jp.co.privonia.gnadsdk.common.GNSException;

public interface GNSImageRequestTaskListener {
    void onDownloadSuccess();

    void onDownloadFailed(GNSException ex);
}

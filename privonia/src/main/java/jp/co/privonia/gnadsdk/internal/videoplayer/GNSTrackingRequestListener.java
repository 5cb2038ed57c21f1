package jp.co.privonia.gnadsdk.internal.videoplayer;

import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * Listener for TrackingRequest
 *
 */
public interface GNSTrackingRequestListener {
	
	/**
	 * 
	 * HTTP request onLoadSuccess processing 
	 * 
	 */
	void onLoadSuccess();
	
    /**
     * Call in case of HTTP reception failure.
     * 
     * @param ex
     *        Exception 
     */
    void onLoadFailed(GNSException ex);
    
}

/*
 * Receives the outcome of a GNSVastRequest load, posted on the main thread.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import jp.co.privonia.gnadsdk.common.GNSException;

public interface GNSVastRequestListener {

	void onLoadSuccess();
	
	void onLoadFailed(GNSException error );


}

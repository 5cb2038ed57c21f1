/*
 * Loads a VAST document and reports whether it yields a playable media file. The document is
 * either fetched over HTTP (execUrl) or passed in (execXml), and both paths run on a new
 * background thread. Either way execXmlParse parses it with GNSVastXmlParser. If the document is a
 * wrapper, it fetches the AdTagURI once and attaches the parsed result to it. The outcome goes to
 * the listener on the main thread: success when a non-empty media file URL is found, otherwise
 * onLoadFailed with a GNSException code. The public vastXml is assigned before any callback is
 * posted, so listeners can read it from the callback.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;
import jp.co.privonia.gnadsdk.internal.mediation.GNSPrefUtil;

public class GNSVastRequest {
	
	/**
	 * Read timeout in seconds, converted to milliseconds in request.
	 */
	private static final int TIMEOUT = 2;
	/**
	 * Retry count handed to GNSHttpConnection.
	 */
	private static final int RETRY = 5;
	private String TAG = "GNSVastRequest";

	private GNSVastRequestListener mListener;
	private Context mContext;
	private String mUserAgent;
	/**
	 * Bound to the main looper so listener callbacks run on the UI thread even though loading
	 * happens on worker threads.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private String vastUrl = "";
	public GNSVastXmlParser vastXml;
	
	private GNAdLogger log;
	
	
	
	/**
	 * The user agent is read once here and reused for every request made by this instance.
	 */
	public GNSVastRequest(Context context) {
		mContext	= context;
		mUserAgent = GNSPrefUtil.getUserAgent(mContext);
		log			= GNAdLogger.getInstance();
		log.debug_i(TAG, "UserAgent="+mUserAgent);
	}
	
	/**
	 * Performs a blocking GET and returns the body only for HTTP 200. Any other status, for
	 * example 204, throws ERR_STATUS_CODE_IS_NOT_OK. The user agent header is set only when
	 * non-null.
	 */
	private String request(String url, int timeout, String userAgent) throws GNSException {
		GNSHttpConnection manager = new GNSHttpConnection();
		manager.setUrl(url);
		manager.setReadTimeout(timeout * 1000);
		manager.setRetry(RETRY);
		if(userAgent != null){
			manager.setUserAgent(userAgent);
		}

		manager.execGet();
		if (manager.getStatusCode() == HttpURLConnection.HTTP_OK) {
			return manager.getBody();
		} else {
			log.debug_e(TAG, "HTTP STATUS_CODE="+manager.getStatusCode());
			throw new GNSException(GNSException.ERR_STATUS_CODE_IS_NOT_OK);
		}
	}
	
	public void setListener(GNSVastRequestListener listener){
		mListener = listener;
	} 
	/**
	 * Returns at once. Fetching and parsing happen on a new thread, which reads the URL from
	 * vastUrl.
	 */
	public void execUrl(String url){
		log.debug_i(TAG,"execUrl url="+url);
		vastUrl = url;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					String response = null;

					log.debug_i(TAG,"willStartLoadURL="+vastUrl);
					
					response = request(vastUrl, TIMEOUT, mUserAgent);
					
					log.debug_i(TAG,"didReceiveResponse="+response);

					if(response != null && response != ""){
						execXmlParse(response);
					}
					
				} catch(GNSException e) {
					// The original error code is only logged; the listener always gets
					// ERR_VAST_REQUEST, for HTTP and parse errors alike.
					log.debug_e(TAG,"execUrl GNSException occurred. Err:"+e.getCode()+" "+e.getMessage());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mListener != null) {
								mListener.onLoadFailed(new GNSException(GNSException.ERR_VAST_REQUEST) );
							}
						}
					});
				} catch (Exception e) {
					log.debug_e(TAG,"execUrl exception occurred. :" + e.getMessage());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mListener != null) {
								mListener.onLoadFailed(new GNSException(GNSException.ERR_VAST_REQUEST) );
							}
						}
					});
				}
			}
		});
		
		thread.start();
	}

	
	/**
	 * Skips the outer fetch, but a wrapper document still triggers a network request inside
	 * execXmlParse.
	 */
	public void execXml(String xml){
		log.debug_i(TAG,"execXml");
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				execXmlParse(xml);
			}
		});
		
		thread.start();
		
	}

	
	/**
	 * Runs synchronously on the calling thread and blocks on network I/O when a wrapper is
	 * present. Parser and request errors (GNSException) report ERR_VAST_REQUEST, any other
	 * exception reports ERR_OTHER, and a missing media file reports ERR_VAST_INVALID_XML.
	 */
	public void execXmlParse(String xml){
	
		log.debug_i(TAG,"execXmlParse");

		
		try {

			vastXml = new GNSVastXmlParser(mContext, xml, log.getPriority());

			// At most one AdTagURI is fetched by this method.
			if( vastXml.hasWrapper() ){ 
				String adTagUrl = vastXml.getAdTagURI();
				
				log.debug_i(TAG, "AdTagURI         : "+adTagUrl);
				
				
				log.debug_i(TAG,"willStartLoadURL="+adTagUrl);
				String wrapper_xml = request(adTagUrl, TIMEOUT, mUserAgent);
				log.debug_i(TAG,"didReceiveResponse="+wrapper_xml);
				// An empty wrapped document is not parsed.
				if(wrapper_xml != null && !wrapper_xml.isEmpty()){
					vastXml.setWrapper(new GNSVastXmlParser(mContext, wrapper_xml, log.getPriority()));

					log.debug_i(TAG, "Passback xml response.");
				}
			}else{
				log.debug_i(TAG, "Direct VAST xml response.");
			}
			
			// Success depends only on a non-empty media file URL from vastXml, which carries the
			// wrapped parse when one was attached.
			String adTagZone_forRequest = "";
			if(vastXml!=null){
				adTagZone_forRequest = vastXml.getMediaFileUrl();
			}
			if(adTagZone_forRequest != null && adTagZone_forRequest != ""){
				log.debug_i(TAG,"VideoAd: "+adTagZone_forRequest);
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						if (mListener != null) {
							mListener.onLoadSuccess();
						}
					}
				});
			}else{
				log.e(TAG,"Failed load video Ad tag.");
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						if (mListener != null) {
							mListener.onLoadFailed( new GNSException(GNSException.ERR_VAST_INVALID_XML) );
						}
					}
				});
			}
			
		} catch(GNSException e) {
			log.debug_e(TAG,"request GNSException occurred. Err:"+e.getCode()+" "+e.getMessage());
			mHandler.post(new Runnable() {
				@Override
				public void run() {

					if (mListener != null) {
						mListener.onLoadFailed( new GNSException(GNSException.ERR_VAST_REQUEST) );
					}
				}
			});
		} catch (Exception e) {
			log.debug_e(TAG,"request exception occurred. message:" + e.getMessage());
			mHandler.post(new Runnable() {
				@Override
				public void run() {

					if (mListener != null) {
						mListener.onLoadFailed( new GNSException(GNSException.ERR_OTHER) );
					}
				}
			});
		}
	}

}

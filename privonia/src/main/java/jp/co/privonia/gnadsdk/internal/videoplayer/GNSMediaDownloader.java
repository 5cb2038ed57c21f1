/*
 * Downloads one media file over HTTPS on its own background thread, stores it in the disk cache
 * keyed by its URL, and reports the result to a listener through a UI-thread Handler. The caller
 * sets the URL, UI handler and listener, then calls run(). run() posts the work to the background
 * looper, which is told to quit once that work ends. Before any bytes are stored, the reported
 * length is checked against a fixed 30 MiB limit and against the cache's maximum size. A file over
 * either limit is reported and not stored; other outcomes reach the listener as onDownloadSuccess
 * or onDownloadFailed, posted to the UI handler.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.cache.GNSCacheService;
import jp.co.privonia.gnadsdk.internal.util.SslConnect;

/**
 * MediaDownloader<br>
 *
 * This class downloads a media file from a URL and puts it in the disk cache.
 *
 */
public class GNSMediaDownloader implements Runnable {

	/**
	 * Upper bound on the reported content length: 30 × 1024 × 1024 = 31,457,280 bytes. A larger
	 * file is reported as ERR_MEDIA_FILE_MAX_SIZE and is not downloaded.
	 */
	private static final int		MAX_VIDEO_SIZE	= 30 * 1024 *1024;
	
    private String                    TAG            = GNSMediaDownloader.class.getSimpleName();

    /**
     * Must be set before run(), since every listener callback is posted through it.
     */
    private Handler                   mUiHandler;
    /**
     * Handler on this downloader's own HandlerThread, so network and disk work stay off the
     * caller's thread.
     */
    private Handler                   mHandler;

    private GNSMediaDownloaderListener mListener;

    private Context                   mContext;

    /**
     * The value given to setUrl is both the request URL and the disk-cache key.
     */
    private String                    mUrl           = "";

    private GNAdLogger                log            = GNAdLogger.getInstance();

    /**
     * Constructor.
     *
     * @param context
     *            Context
     */
    public GNSMediaDownloader(Context context) {

        // create background thread.
        HandlerThread handlerThread = new HandlerThread(GNSMediaDownloader.class.getSimpleName());
        // The thread must be started before getLooper() can return its looper.
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        mContext = context;
    }

    /**
     * Specify the URL of requested file.
     *
     * @param aUrl
     *            URL of media file.
     */
    public void setUrl(String aUrl) {
        mUrl = aUrl;
    }

    /**
     * Specifies the Handler that runs on the UI thread.
     *
     * @param aUiHandler
     *            Handler that runs on the UI thread
     */
    public void setUiHandler(Handler aUiHandler) {
        mUiHandler = aUiHandler;
    }

    /**
     * Specify the listener for completion of the download of media file.
     *
     * @param aListener
     *            Listener for media file download
     */
    public void setListener(GNSMediaDownloaderListener aListener) {
        mListener = aListener;
    }

    // Runnable I/F

    public void run() {

        if (mHandler != null) {

            // The caller's thread returns at once. Once this task has started, the looper is
            // quitting, so posts from later run() calls are rejected and nothing more runs.
            mHandler.post(new Runnable() {

                public void run() {
                    // One download per downloader: its thread ends after this task.
                    mHandler.getLooper().quitSafely();

                    // Cleared by every failure branch below. onDownloadSuccess is posted only if
                    // this is still true after the finally block.
                    boolean succeeded = true;

                    if(mUrl == null) {
                        log.debug_e(TAG, "doInBackground mUrl is NULL");
                    }
                    
                    InputStream is = null;
                    try {

                        // new URL(null) throws MalformedURLException, so a null mUrl ends in the
                        // first catch below. The cast requires an https URL. openConnection does
                        // not send the request yet, which lets the SSL setup below take effect
                        // before getInputStream().
                        HttpsURLConnection con = (HttpsURLConnection) new URL(mUrl).openConnection();

                        // URLs with this one prefix always use the connection returned by
                        // SslConnect.getDevConnect. Other URLs use it only on KitKat, where
                        // SslConnect is also initialised with the Context.
                        if(mUrl.startsWith("https://other.adsdk.example")) {
                            con = SslConnect.getDevConnect(con);
                        } else {
                            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
                                con = SslConnect.getDevConnect(con);
                                SslConnect.initializeSSLContextKitKat(mContext);
                            }
                        }

                        is = con.getInputStream();
                        
                        
                        
                        // HttpURLConnection returns -1 when the length is unknown, and -1 passes
                        // both limit checks below.
                        int size = con.getContentLength();
                        log.debug_i(TAG, String.format("videosize= (%d bytes).", size));
                        // Example: 40,000,000 bytes exceeds 31,457,280, so onDownloadFailed with
                        // ERR_MEDIA_FILE_MAX_SIZE is posted and succeeded becomes false.
                        if (MAX_VIDEO_SIZE < size) {
                            log.debug_e(TAG, String.format("MediaDownloader encountered video larger than maxVideoSize. (%d bytes / %d maximum).", size, MAX_VIDEO_SIZE));
                            mUiHandler.post(new Runnable() {
                                public void run() {
                                    if (mListener != null) {
                                        GNSException ex = new GNSException(GNSException.ERR_MEDIA_FILE_MAX_SIZE);
                                        mListener.onDownloadFailed(ex);
                                    }
                                }
                            });
                            succeeded = false;
                        }
                        // Checked separately from the fixed limit, so a file above both limits
                        // posts both onDownloadFailed and onNotPreload. With a 20,000,000-byte
                        // cache, a 25,000,000-byte file posts only onNotPreload.
                        long cacheSize = GNSCacheService.getMaxSize();;
                        log.debug_i(TAG, String.format("cachesize= (%d bytes).", cacheSize));
                        if (size > cacheSize) {
                            log.debug_e(TAG, String.format("MediaDownloader encountered video larger than cacheSize. (%d bytes / %d maximum).", size, cacheSize));
                            mUiHandler.post(new Runnable() {
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onNotPreload();
                                    }
                                }
                            });
                            succeeded = false;
                        }
                        
                        // A file over either limit has been reported and is not downloaded.
                        if (succeeded) {
                            // The buffered stream wraps the connection's input and is consumed by
                            // putToDiskCache, which stores it under mUrl.
                            BufferedInputStream buf = new BufferedInputStream(con.getInputStream());
                            boolean diskPutResult = GNSCacheService.putToDiskCache(mUrl, buf);

                            log.debug_i(TAG, "doInBackground diskPutResult=" + diskPutResult);
                            // A failed cache write is sent to the IOException handler below, so it
                            // is reported as ERR_MEDIA_FILE_REQUEST just like a network error.
                            if (!diskPutResult) {
                                throw new IOException("The media file could not be put in the disk cache.");
                            }
                        }

                    } catch (MalformedURLException e) {

                        // MalformedURLException is a subclass of IOException, so this catch has to
                        // come before the IOException one. Both report ERR_MEDIA_FILE_REQUEST.
                        loggingException(e);
                        mUiHandler.post(new Runnable() {

                            public void run() {
                                if (mListener != null) {
                                    GNSException ex = new GNSException(GNSException.ERR_MEDIA_FILE_REQUEST);
                                    mListener.onDownloadFailed(ex);
                                }
                            }
                        });

                        succeeded = false;

                    } catch (IOException e) {

                        loggingException(e);

                        mUiHandler.post(new Runnable() {
                            public void run() {
                                if (mListener != null) {
                                    GNSException ex = new GNSException(GNSException.ERR_MEDIA_FILE_REQUEST);
                                    mListener.onDownloadFailed(ex);
                                }
                            }
                        });

                        succeeded = false;
                        
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (KeyManagementException e) {
                        e.printStackTrace();
                    } finally {

                        // close stream.
                        if (is != null) {
                            // The stream is closed on every path, including the size-limit ones. A
                            // close failure is reported as ERR_MEDIA_FILE_REQUEST and cancels the
                            // success callback, even after a successful cache write.
                            try {
                                is.close();
                            } catch (IOException e) {

                                loggingException(e);
                                mUiHandler.post(new Runnable() {
                                    public void run() {
                                        if (mListener != null) {
                                            GNSException ex = new GNSException(GNSException.ERR_MEDIA_FILE_REQUEST);
                                            mListener.onDownloadFailed(ex);
                                        }
                                    }
                                });

                                succeeded = false;
                            }
                        }
                    }
                    
                    // Posted last, after the close has been attempted, so a close failure can
                    // still turn the result into a failure.
                    if (succeeded) {

                        log.debug_i(TAG, "downloadSuccess");
                        mUiHandler.post(new Runnable() {
                            public void run() {
                                if (mListener != null) {
                                    mListener.onDownloadSuccess();
                                }
                            }
                        });
                    }

                   

                }



				// Logs the cause, the message and each stack frame at error level, skipping the
				// cause or message line when it is null.
				private void loggingException(Exception e) {
					if (e.getCause() != null) {
						log.debug_e(TAG, "Error Causee: " + e.getCause());
					}
					if (e.getMessage() != null) {
						log.debug_e(TAG, "Error Msg: " + e.getMessage());
					}
					for (StackTraceElement trace : e.getStackTrace()) {
						log.debug_e(TAG, trace.toString());
					}
				}
            });

        }

    }
}

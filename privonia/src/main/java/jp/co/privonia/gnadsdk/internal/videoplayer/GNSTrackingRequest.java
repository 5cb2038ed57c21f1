/*
 * Sends a GET request to each tracking URL in turn on its own background thread and reports each
 * result to a listener through a UI-thread Handler. The caller sets the UI handler, the URL list,
 * an optional listener and a log name, then calls run(). run() posts the work to the background
 * looper, which is told to quit when the work ends. Each URL gets its own GNSHttpConnection with a
 * read timeout, a retry count and the User-Agent loaded from preferences at construction. A non-OK
 * status posts onLoadFailed and moves on to the next URL, while an exception stops the loop and
 * posts a single onLoadFailed.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;
import jp.co.privonia.gnadsdk.internal.mediation.GNSPrefUtil;

/**
 * TrackingRequest<br>
 *
 * This class sends an HTTP request to each tracking URI.
 *
 */
public class GNSTrackingRequest implements Runnable {

    private static final String    TAG        = "GNSTrackingRequest";

    /**
     * Passed to setRetry for each URL; GNSHttpConnection decides how retries are applied.
     */
    private static final int    RETRY        = 5;
    /**
     * In seconds. It is multiplied by 1000 for setReadTimeout, giving 2000 ms.
     */
    private static final int    TIMEOUT        = 2;

    /**
     * Starts as an empty list, so running without setUrls sends nothing and posts no callback. A
     * null list set through setUrls makes the loop throw, and the generic handler reports that as
     * onLoadFailed.
     */
    private ArrayList<String>         mUrls;
    private GNSTrackingRequestListener mListener;
    private Context                   mContext;
    private Handler                   mUiHandler;
    private Handler                   mHandler;
    /**
     * Used only to tag log lines; if it is unset, the lines show "null".
     */
    private String                    mName;
    private final GNAdLogger          log            = GNAdLogger.getInstance();

    /**
     * Read once in the constructor, so later changes to the stored value are not seen by this
     * instance.
     */
    private String                    mUserAgent;

    /**
     * Constructor.
     *
     * @param context
     *            Context
     */
    public GNSTrackingRequest(Context context) {

        mContext = context;

        mUserAgent = GNSPrefUtil.getUserAgent(mContext);

        mUrls = new ArrayList<String>();

        // create background thread.
        HandlerThread handlerThread = new HandlerThread(GNSTrackingRequest.class.getSimpleName());
        handlerThread.start();
        // Each request object owns this thread, and the thread's looper quits after the single
        // posted task.
        mHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Specifies the Handler that runs on the UI thread.
     *
     * @param aUiHandler
     *            Handler that runs on the UI thread
     */
    public void setUiHandler(Handler aUiHandler) {
        // Must be set before run(), because every outcome is posted through it.
        mUiHandler = aUiHandler;
    }

    /**
     * Specify the URI(s) for HTTP requests.
     *
     * @param aUrls
     *            Array of URI
     */
    public void setUrls(ArrayList<String> aUrls) {
        // The reference is kept as it is, so changes the caller makes before the task runs are
        // seen by the loop.
        mUrls = aUrls;
    }

    /**
     * Specify the listener for HTTP reception
     *
     * @param aListener
     */
    public void setListener(GNSTrackingRequestListener aListener) {
        mListener = aListener;
    }

    /**
     *  set name for log
     *
     */
    public void setName(String name) {
        mName = name;
    }

    // Runnable I/F

    public void run() {

        if (mHandler != null) {

            mHandler.post(new Runnable() {
                public void run() {
                    // One run per request: its thread ends after this task.
                    mHandler.getLooper().quitSafely();

                    try {

                        log.debug_i(TAG, "tracking-event [" + mName + "] UserAgent=" + mUserAgent);

                        // Requests go out one after another, with one callback posted per URL. For
                        // example, three URLs give three callbacks when no exception occurs.
                        for(String url :  mUrls){

                            log.debug_i(TAG, "tracking-event [" + mName + "] url=" + url);

                            GNSHttpConnection connection = new GNSHttpConnection();
                            connection.setUrl(url);
                            connection.setReadTimeout(TIMEOUT * 1000);
                            connection.setRetry(RETRY);

                            // User-Agent は self.mUserAgent (SharedPref)使ってね
                            if (mUserAgent != null) {
                                connection.setUserAgent(mUserAgent);
                            }

                            // If execGet throws GNSException, the loop ends and the remaining URLs
                            // are not requested.
                            connection.execGet();
                            // Only HTTP_OK counts as success; any other status code posts
                            // onLoadFailed.
                            if (connection.getStatusCode() == GNSHttpConnection.HTTP_OK) {
                                log.debug_i(TAG, "tracking-event [" + mName + "] response ok url=" + url);
                                mUiHandler.post(new Runnable() {
                                    public void run() {
                                        if (mListener != null) {
                                            mListener.onLoadSuccess();
                                        }
                                    }
                                });
                            } else {
                                log.debug_e(TAG, "tracking-event [" + mName + "] url=" + url + " status_code=" + connection.getStatusCode());
                                // The failure is reported and the next URLs are still requested.
                                mUiHandler.post(new Runnable() {
                                    public void run() {
                                        if (mListener != null) {
                                            mListener.onLoadFailed(new GNSException(GNSException.ERR_VAST_TRACKING_REQUEST));
                                        }
                                    }
                                });
                            }

                        }

                    } catch (GNSException e) {

                        // One onLoadFailed is posted here, no matter how many URLs were already
                        // sent.
                        log.debug_e(TAG, "execUrl GNSException occurred. Err:" + e.getCode() + " " + e.getMessage());

                        mUiHandler.post(new Runnable() {
                            public void run() {
                                if (mListener != null) {

                                    mListener.onLoadFailed(new GNSException(GNSException.ERR_VAST_TRACKING_REQUEST));
                                }
                            }
                        });

                    } catch (Exception e) {

                        // Catches anything else, including a null URL list, and reports it with
                        // the same ERR_VAST_TRACKING_REQUEST code.
                        log.debug_e(TAG, "execUrl exception occurred. :" + e.getMessage() );

                        mUiHandler.post(new Runnable() {
                            public void run() {
                                if (mListener != null) {
                                    mListener.onLoadFailed(new GNSException(GNSException.ERR_VAST_TRACKING_REQUEST));
                                }
                            }
                        });
                    }

                }
            });

        }
    }


}

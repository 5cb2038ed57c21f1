/*
 * Sends GET requests to a list of tracking URLs on its own background thread. The constructor
 * starts a HandlerThread, and run() posts a single task to it that requests each URL in order,
 * using the default user agent when one is available. setUrls must be called before run; a null
 * list throws inside the task and is caught and printed.
 */
package jp.co.privonia.gnadsdk.video;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.List;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;
import jp.co.privonia.gnadsdk.common.GNUtil;

public class GNTrackingRequest implements Runnable {
    private static final String TAG = "GNTrackingRequest";
    private static final String LOG_TAG = "GNAdSDK";

    private final GNAdLogger log = GNAdLogger.getInstance();

    /**
     * Kept by reference, so changes the caller makes to the list before the posted task runs are
     * seen.
     */
    private List<String> mUrls;

    Handler mHandler;


    public GNTrackingRequest() {
        // Each instance starts a new thread, which quits after its one run.
        HandlerThread handlerThread = new HandlerThread("GNTrackingRequest");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    public void setUrls(List<String> urls) {
        mUrls = urls;
    }

    public void setLogPriority(int priority) {
        log.setPriority(priority);
    }

    @Override
    public void run() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // quitSafely does not stop this task. It lets messages already due finish and
                    // then ends the loop, so anything posted afterwards is not executed.
                    Looper.myLooper().quitSafely();
                    try {
                        // 送信
                        String ua = GNUtil.getUA(null);
                        for (String url: mUrls) {
                            log.i(TAG, "run url="+url);
                            GNSHttpConnection conn = new GNSHttpConnection();
                            conn.setUrl(url);
                            // The user agent header is set only when GNUtil returns one; otherwise
                            // the connection's own default is used.
                            if (ua != null) {
                                conn.setUserAgent(ua);
                            }

                            // A status other than 200 is logged, and the URLs after it are still
                            // requested.
                            conn.execGet();
                            if(conn.getStatusCode() != GNSHttpConnection.HTTP_OK) {
                                log.w(TAG, "status " + conn.getStatusCode() + " url=" + url);
                            }
                        }
                    } catch (GNSException ex) {
                        ex.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

    }
}

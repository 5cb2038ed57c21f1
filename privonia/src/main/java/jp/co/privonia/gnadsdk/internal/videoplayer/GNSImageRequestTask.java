/*
 * Downloads one image over HTTPS on a worker thread of its own, shows it in an ImageView through
 * the UI handler, then reports the outcome to a listener. The setters must be called before run(),
 * which only posts the download to the worker thread. After downloading, the worker posts the
 * result to the UI handler. The UI task sets the bitmap if the view is still alive, posts the
 * success or failure callback back to the worker thread and quits that thread's looper. The
 * listener is therefore called on the worker thread, and an instance cannot be run again
 * afterwards.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.util.SslConnect;

public class GNSImageRequestTask implements Runnable {

    private String TAG = "GNSImageRequestTask";
    private GNSImageRequestTaskListener mListener;
    private GNAdLogger log;
    private Handler mHandler;
    private String mUrl = "";
    /**
     * Held weakly so a pending download does not keep a discarded view in memory. If the view is
     * collected first, the bitmap is simply not shown.
     */
    private WeakReference<ImageView> imageViewReference;
    private Handler mUiHandler;

    /**
     * The worker thread starts here, not in run(), and ends only through quitSafely in the UI
     * task.
     */
    public GNSImageRequestTask(Context context) {
        super();
        log = GNAdLogger.getInstance();
        HandlerThread sitesubmitThread = new HandlerThread("GNSImageRequestTask");
        sitesubmitThread.start();
        mHandler = new Handler(sitesubmitThread.getLooper());
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setImageView(ImageView imageView) {
        imageViewReference = new WeakReference<>(imageView);
    }

    public void setUiHandler(Handler handler) {
        this.mUiHandler = handler;
    }

    public void setListener(GNSImageRequestTaskListener listener) {
        this.mListener = listener;
    }

    @Override
    public void run() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    if (mUrl == null) {
                        log.debug_e(TAG, "doInBackground mUrl is NULL");
                    } else {
                        bitmap = downloadBitmap(mUrl);
                    }
                    // A UI handler is required. When it is null the result is dropped, and neither
                    // the listener callbacks nor the looper quit below are reached.
                    if (mUiHandler != null) {
                        // Copied into a final local so the anonymous Runnable can capture it.
                        final Bitmap resultBitmap = bitmap;

                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (imageViewReference != null) {
                                    ImageView imageView = imageViewReference.get();
                                    if (imageView != null) {
                                        if (resultBitmap != null) {
                                            imageView.setImageBitmap(resultBitmap);
                                            log.debug_i(TAG, "onPostExecute setImageBitmap");
                                        } else {
                                            log.debug_e(TAG, "onPostExecute bitmap is NULL");
                                        }
                                    } else {
                                        log.debug_e(TAG, "onPostExecute imageView is NULL");
                                    }
                                } else {
                                    log.debug_e(TAG, "onPostExecute imageViewReference is NULL");
                                }
                                // Success depends only on a decoded bitmap, so onDownloadSuccess
                                // is still called when the view is gone or was never set.
                                if (resultBitmap != null) {
                                    log.debug_i(TAG, "downloadSuccess");
                                    // Posted to the worker thread, so the listener runs there. A
                                    // listener that touches views must post to the UI thread
                                    // itself.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mListener != null) {
                                                mListener.onDownloadSuccess();
                                            }
                                        }
                                    });
                                } else {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            log.debug_i(TAG, "downloadFailed");
                                            if (mListener != null) {
                                                // Every failure is reported as ERR_OTHER with no
                                                // detail, whether the URL was null, the response was
                                                // not 200, an exception occurred or the data could
                                                // not be decoded.
                                                GNSException ex = new GNSException(GNSException.ERR_OTHER);
                                                mListener.onDownloadFailed(ex);
                                            }
                                        }
                                    });
                                }
                                // The listener's task is queued: the thread ends after it.
                                mHandler.getLooper().quitSafely();
                            }
                        });
                    }
                }

                // Returns null on every failure path so the caller only has to check for null.
                private Bitmap downloadBitmap(String url) {
                    HttpsURLConnection urlConnection = null;
                    try {
                        URL uri = new URL(url);
                        // The cast means only HTTPS URLs work. A plain http URL yields an
                        // HttpURLConnection, the cast throws, and the catch below turns that into
                        // null.
                        urlConnection = (HttpsURLConnection) uri.openConnection();

                        if (url.startsWith("https://other.adsdk.example")) {
                            urlConnection = SslConnect.getDevConnect(urlConnection);
                        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                            urlConnection = SslConnect.getDevConnect(urlConnection);
                        }
                        // getResponseCode sends the request. Any status other than 200, including
                        // redirects and 204, ends the download with null.
                        int statusCode = urlConnection.getResponseCode();
                        if (statusCode != HttpsURLConnection.HTTP_OK) {
                            return null;
                        }

                        InputStream inputStream = urlConnection.getInputStream();
                        if (inputStream != null) {
                            // decodeStream returns null when the body is not an image it can
                            // decode, and the caller treats that as failure.
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            log.debug_i(TAG, "BitmapFactory.decodeStream url=" + url);
                            return bitmap;
                        }
                    } catch (Exception e) {
                        log.debug_e(TAG, "URL_CONNECTION_ERROR " + e.toString());
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        log.e(TAG, "Error downloading image from " + url);
                    } finally {
                        // Runs on every return path, including the successful one after the stream
                        // has been decoded.
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                    return null;
                }
            });
        }
    }

}

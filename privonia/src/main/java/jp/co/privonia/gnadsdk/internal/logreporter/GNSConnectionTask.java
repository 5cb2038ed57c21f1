/*
 * Sends one HTTPS POST of a JSON log string and reports back through a callback. Each task owns a
 * HandlerThread, started in its constructor. run posts the request onto that thread, which stores
 * the HTTP status for getStatus and then calls the callback set by ThreadWithCallback, so that
 * setter must be called before run.
 */
package jp.co.privonia.gnadsdk.internal.logreporter;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.co.privonia.gnadsdk.internal.util.SslConnect;

public class GNSConnectionTask implements Runnable {
	private String destinationUrl;
	private String logString;
	/**
	 * Stays -1 when the request throws or is skipped.
	 */
	private int mStatus = -1;
	private Handler mHandler;
	private CallbackInterface mCallback;

	public GNSConnectionTask() {
		HandlerThread thread = new HandlerThread(GNSConnectionTask.class.getSimpleName());
		thread.start();
		mHandler = new Handler(thread.getLooper());
	}

	void ThreadWithCallback(CallbackInterface callbackclass) {
		this.mCallback = callbackclass;
	}

	interface CallbackInterface {
		void callback();
	}

	void setDestinationUrl(String url) {
		destinationUrl = url;
	}

	String getDestinationUrl() {
		return destinationUrl;
	}

	void setLogString(String log) {
		logString = log;
	}

	String getLogString() {
		return logString;
	}

	@Override
	public void run() {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// One post per task: its thread ends after this task.
					mHandler.getLooper().quitSafely();
				    HttpsURLConnection connection = null;              
                    mStatus = -1;
					// An empty URL or log returns early, with mStatus at -1 and without calling
					// the callback.
					if (destinationUrl.equals("")
							|| logString.equals("")) {
						return;
					}
					try {
					URL url = new URL(destinationUrl);
					connection = (HttpsURLConnection)url.openConnection();
					// A destination under the dev-host prefix, or a device running exactly API
					// level KITKAT, gets its connection from SslConnect.getDevConnect.
					if (destinationUrl.startsWith("https://other.devhost.example")) {
                		connection = SslConnect.getDevConnect(connection);
	                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
	                	connection = SslConnect.getDevConnect(connection);
	                }
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type",
							"application/json; charset=utf-8");
					connection.setConnectTimeout(5000);

					OutputStream out = connection.getOutputStream();

					PrintStream ps = new PrintStream(out);
					ps.print(logString);

					ps.close();

					// Reading the response code completes the request; an exception here or
					// earlier leaves mStatus at -1.
					mStatus = connection.getResponseCode();
				    } catch (Exception e) {
                        e.printStackTrace();
                    }
					if (connection != null) {
						connection.disconnect();
					}
					// Runs on this task's handler thread after the disconnect, whether the request
					// succeeded or threw.
					mCallback.callback();
				}
			});
		}
	}

	public int getStatus() {
		return mStatus;
	}

}

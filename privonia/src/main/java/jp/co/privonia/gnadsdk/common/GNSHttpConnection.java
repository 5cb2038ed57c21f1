/*
 * Performs HTTPS GET requests through a builder-style object. Callers chain setters for the URL,
 * content type, timeouts, retry count and user agent, then call execGet, which repeats execGetCore
 * until it gets a 200 response or runs out of attempts. Results stay on the instance and are read
 * back with getStatusCode and getBody. The last caught exception and its stack trace stay
 * available through getException and getTrace. setUrl must be called first, because it also
 * fetches the logger that error handling writes to.
 */
package jp.co.privonia.gnadsdk.common;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.co.privonia.gnadsdk.internal.util.SslConnect;

public class GNSHttpConnection {
	private static final String TAG = "GNSHttpConnection";
	
    private GNAdLogger mLog;
    private String mUrl;
    private String mContentType = "application/json; charset=UTF-8";
    /**
     * Timeouts are in milliseconds and go straight to HttpsURLConnection, where 0 means no
     * timeout.
     */
    private int mConnectTimeout = 5000;
    private int mReadTimeout = 2000;
    private int mStatusCode = 0;
    /**
     * Only a successful read overwrites this, so a later attempt that gets a non-200 status leaves
     * the earlier body in place.
     */
    private String mBody = "";
    private StackTraceElement[] mTrace;
    private Exception mException;
    /**
     * Extra attempts after the first, so execGet tries mRetry + 1 times.
     */
    private int mRetry = 0;

	public static final int HTTP_OK = 200;

    /**
     * One attempt. Returns false on a non-200 status without reading the body, and true once the
     * body is read. Every exception is logged and then turned into a GNSException with
     * ERR_NETWORK_ERROR.
     */
    private boolean execGetCore() throws GNSException
    {
        HttpsURLConnection con = null;
        BufferedReader reader = null;

        try {
            con = (HttpsURLConnection) new URL(mUrl).openConnection();

            con.addRequestProperty("Content-Type", mContentType);
            con.setRequestMethod("GET");
            con.setConnectTimeout(mConnectTimeout);
            con.setReadTimeout(mReadTimeout);

            // The other.privonia.jp host and API level 19 use the connection prepared by SslConnect
            if (mUrl.startsWith("https://other.privonia.jp")) {
                con = SslConnect.getDevConnect(con);
            } else {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    con = SslConnect.getDevConnect(con);
                }
            }

            con.connect();

            mStatusCode = con.getResponseCode();
            if (mStatusCode != HTTP_OK) {
                return false;
            }

            InputStream inputStream = con.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;

            // readLine strips line terminators, so the lines of a multi-line body are joined with
            // no newlines between them.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            mBody = sb.toString();

        } catch (SocketTimeoutException ex1) {
            loggingException(ex1);
            throw new GNSException(GNSException.ERR_NETWORK_ERROR);
        } catch (IOException ex2) {
            loggingException(ex2);
            throw new GNSException(GNSException.ERR_NETWORK_ERROR);
        } catch (Exception ex3) {
            loggingException(ex3);
            throw new GNSException(GNSException.ERR_NETWORK_ERROR);
        } finally {
            // A failure while closing also becomes a GNSException, and it replaces any result or
            // exception coming from the try block.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (con != null) {
                    con.disconnect();
                }

            } catch (IOException ex1) {
                loggingException(ex1);
                throw new GNSException(GNSException.ERR_NETWORK_ERROR);

            } catch (Exception ex2) {
                loggingException(ex2);
                throw new GNSException(GNSException.ERR_NETWORK_ERROR);

            }
        }

        return true;
    }

    /**
     * Stores the exception for getException and getTrace, overwriting any earlier one. Depends on
     * mLog having been set by setUrl.
     */
    private void loggingException(Exception e) {
    	mTrace = e.getStackTrace();
    	mException = e;
    	if (e.getCause() != null) {
    		mLog.debug_e(TAG, "Error Causee: " + e.getCause());
    	}
    	if (e.getMessage() != null) {
    		mLog.debug_e(TAG, "Error Msg: " + e.getMessage());
    	}
		for (StackTraceElement st : e.getStackTrace()) {
			mLog.debug_e(TAG, st.toString());
		}    	
    }

    public GNSHttpConnection setUrl(String url) {
        mUrl = url;
		mLog = GNAdLogger.getInstance();
        return this;
    }

    public GNSHttpConnection setContentType(String contentType) {
        mContentType = contentType;
        return this;
    }

    public GNSHttpConnection setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
        return this;
    }

    public GNSHttpConnection setReadTimeout(int timeout) {
        mReadTimeout = timeout;
        return this;
    }

    public GNSHttpConnection setRetry(int retry) {
        mRetry = retry;
        return this;
    }

	public GNSHttpConnection setUserAgent(String ua) {
		// Sets a JVM-wide system property, so it affects every later connection in the process
		// that reads http.agent, not just this instance.
		System.setProperty("http.agent", ua);
		return this;
	}

    public boolean execGet() throws GNSException {
        boolean isStatus = false;
        GNSException ex = null;

        // With mRetry = 2, attempts run for i = 0, 1 and 2. A negative value runs no attempt and
        // returns false.
        for (int i = 0; i <= mRetry; i++) {

            try {
                isStatus = execGetCore();
                if (isStatus != true) {
                    continue;
                }
                return isStatus;
            } catch (GNSException e) {
                ex = e;
            }
        }

        // Rethrows the last recorded exception even if a later attempt returned false without
        // throwing. False is returned only when no attempt threw and none got a 200 status.
        if (ex != null) {
            throw ex;
        }

        return isStatus;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getBody() {
        return mBody;
    }

	public StackTraceElement[] getTrace() {
		return mTrace;
	}

	public Exception getException() {
		return mException;
	}
}

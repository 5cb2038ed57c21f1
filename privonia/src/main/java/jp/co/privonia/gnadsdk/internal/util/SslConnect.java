package jp.co.privonia.gnadsdk.internal.util;

import android.content.Context;

import com.google.android.gms.security.ProviderInstaller;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

/**
 * TLS set-up for connections to the development host and on API level 19, whose default socket
 * factory does not offer TLS 1.2.
 */
public class SslConnect {
    private static final String TAG = "SslConnect";

    /**
     * Gives the connection a socket factory of a TLS 1.2 context; on failure it is left as it is.
     */
    public static HttpsURLConnection getDevConnect(HttpsURLConnection con) {
        try {
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            // Null managers and random source make the context use the platform defaults, so
            // certificate checking is the same as with the default factory.
            context.init(null, null, null);
            con.setSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            GNAdLogger.getInstance().debug_e(TAG, "getDevConnect " + e);
        }
        return con;
    }

    /**
     * Updates the security provider through Google Play services, then makes sure a TLS 1.2
     * context can be created.
     */
    public static void initializeSSLContextKitKat(Context context) throws NoSuchAlgorithmException, KeyManagementException {
        try {
            // A failed provider update, for example without Google Play services, is only logged,
            // and the TLS 1.2 check below still runs.
            ProviderInstaller.installIfNeeded(context.getApplicationContext());
        } catch (Exception e) {
            GNAdLogger.getInstance().debug_e(TAG, "initializeSSLContextKitKat " + e);
        }
        // Errors from creating or initialising this context are thrown to the caller.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, null, null);
        sslContext.createSSLEngine();
    }
}

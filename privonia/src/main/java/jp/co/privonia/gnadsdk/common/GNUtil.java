/*
 * Static helpers used across the SDK. They cover device network facts (the first usable IPv4
 * address, connectivity and Wi-Fi state), a cached WebView user agent, a blocking GET with an
 * overall time limit, URI encoding, reflection-based instantiation, locale lookup and pixel/dp
 * conversion. getHttp runs its request on a separate thread through HttpRunnable, which drives
 * GNSHttpConnection and keeps the body only for a 200 status. The only mutable static state is the
 * cached user agent string.
 */
package jp.co.privonia.gnadsdk.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

public final class GNUtil {
    /**
     * Filled on the first getUA call that has a non-null context, then reused.
     */
    private static String uaString;
    /**
     * Connect timeout in milliseconds for getHttp requests, kept separate from the caller's read
     * timeout.
     */
    private static final int TIMEOUT_CONNECTION = 1000;

    /**
     * get IP address
     *
     * @return IP address(String)
     */
    @SuppressLint("UseSparseArrays")
    public static final String getIPv4() {
        // Returned when no address qualifies or when enumerating the interfaces throws.
        String ipAddress = "127.0.0.1";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress insetAddress = enumIpAddr.nextElement();
                    // A 4-byte address is IPv4, while IPv6 addresses are 16 bytes and are skipped.
                    if (insetAddress.getAddress().length == 4) {
                        if (!insetAddress.isLoopbackAddress()
                                && !insetAddress.isAnyLocalAddress()
                                && !insetAddress.isMulticastAddress()
                                && !insetAddress.isLinkLocalAddress()) {
                            ipAddress = insetAddress.getHostAddress();
                            return ipAddress;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return ipAddress;
    }

    /**
     * URL-encodes the input the way JavaScript's encodeURIComponent does.
     */
    public static String encodeURIComponent(String input) {
        String result = input;
        try {
            // URLEncoder writes spaces as '+' and encodes a literal '+' as %2B, so changing every
            // '+' to %20 affects only spaces. The other replacements undo the escaping of ( ) ' !
            // and ~. Example: "a b(c)" becomes "a+b%28c%29", then "a%20b(c)". If UTF-8 were
            // unsupported, the input would come back unchanged.
            result = URLEncoder.encode(input, "UTF-8")
                    .replaceAll("\\%28", "(").replaceAll("\\%29", ")")
                    .replaceAll("\\+", "%20").replaceAll("\\%27", "'")
                    .replaceAll("\\%21", "!").replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    public static String getUA(Context context) {
        // Without a context only an earlier cached value can be returned, and that may be null.
        if (context == null) {
            return uaString;
        }
        if (uaString == null) {
            // The WebView is built only to read its default user agent and is destroyed right
            // after.
            WebView webView = new WebView(context);
            uaString = webView.getSettings().getUserAgentString();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }
        return uaString;
    }

    /**
     * Blocks the caller for at most timeoutSecond seconds. Returns the body, or null on timeout,
     * interruption, network error or a non-200 status. After a timeout the worker thread keeps
     * running and its later result is discarded.
     */
    public static String getHttp(final String url, final int timeoutSecond, final String ua) {
        try {
            HttpRunnable job = new HttpRunnable(url, timeoutSecond, ua);
            Thread thread = new Thread(job);
            thread.start();
            // For example, timeoutSecond = 3 waits 3000 ms here, and the same 3000 ms is the read
            // timeout inside the request.
            thread.join(timeoutSecond * 1000);
            return job.getResponse();
            
        } catch (InterruptedException e) {
            return null;
        }
    }

    private static class HttpRunnable implements Runnable {

        private final String url;
        private final int timeoutSecond;
        private final String ua;
        /**
         * Stays null unless the request finishes with status 200.
         */
        private String response;

        public HttpRunnable(final String url, final int timeoutSecond, final String ua) {
            this.url = url;
            this.timeoutSecond = timeoutSecond;
            this.ua = ua;
        }

        @Override
        public void run() {
            try {
                GNSHttpConnection conn = new GNSHttpConnection();
                conn.setUrl(this.url);
                conn.setConnectTimeout(TIMEOUT_CONNECTION)
                        .setReadTimeout(this.timeoutSecond * 1000);
                if (this.ua != null) {
                    // Works through the JVM-wide http.agent property, so other connections in the
                    // process see this value too.
                    conn.setUserAgent(this.ua);
                }
                // execGet returns false rather than throwing for a non-200 status, which is why
                // the status is checked explicitly afterwards.
                conn.execGet();
                if (conn.getStatusCode() != GNSHttpConnection.HTTP_OK) {
                    Log.e("GNUtil", "HTTP STATUS_CODE=" + conn.getStatusCode());
                    throw new GNSException(GNSException.ERR_STATUS_CODE_IS_NOT_OK);
                }
                this.response = conn.getBody();
                
            } catch (GNSException e) {
                Log.e("GNUtil", "GNSException", e);
            } catch (Exception e) {
                Log.e("GNUtil", "Exception", e);
            }
        }

        public String getResponse() {
            return this.response;
        }

    }

    public static boolean isConnected(final Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself connected.
        return ((cm.getActiveNetworkInfo() != null) && (cm.getActiveNetworkInfo().isConnected()));
    }

    /**
     * Returns ConnectivityManager.TYPE_WIFI when Wi-Fi is in use, and 0 for everything else,
     * including mobile data, no network or a missing service.
     */
    public static int getConnectionState(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return 0;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 only the transports of the active network are checked.
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (networkCapabilities == null) {
                return 0;
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return ConnectivityManager.TYPE_WIFI;

            }

            return 0;

        } else {
            // Below API 23 the Wi-Fi network is queried directly, so a connected Wi-Fi counts even
            // if another network is the active one.
            NetworkInfo activeNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (activeNetwork == null) {
                return 0;

            } else if (activeNetwork.isConnected()) {
                return ConnectivityManager.TYPE_WIFI;

            }
        }

        return 0;
    }

    public static long getCurMinutes() {
        // Whole minutes since the epoch, truncated: 125000 ms gives 2.
        return (new Date().getTime()) / 60000L;
    }

    public static final boolean isYDNBanner(String banner) {
        // banner must be non-null. Returns true when the tag appears anywhere in it.
        return banner.indexOf(GNAdConstants.GN_TAG_TYPE_TEXT_YDN) != -1;
    }

    /**
     * Needs a public no-argument constructor. Any failure (class missing, constructor absent,
     * constructor throwing) is logged and yields null.
     */
    public static Object createClassWithName(String name) {
        Object obj = null;
        try {
            Class<?> cls = Class.forName(name);
            Constructor<?> constructor = cls.getConstructor();
            obj = constructor.newInstance();
        } catch (Exception e) {
            Log.e("GNAdSDK", "[ERROR]GNUtil Can not create class from name=" + name);
        }

        return obj;
    }

    public static Locale getLocale(Context context) {
        // From API 24 the configuration holds a locale list, and its first entry is the primary
        // locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }

        return context.getResources().getConfiguration().locale;
    }

    public static int convertPxToDpInt(int px, Context context) {
        // The cast truncates toward zero, so a round trip can lose a unit. At density 2.75, 100 px
        // gives 36 dp, which converts back to 99 px.
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    public static int convertDpToPxInt(int dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isWhitespaceString(String text) {
        // True for null, for an empty string, and for a string made only of characters that trim
        // removes (code points up to U+0020).
        return text == null || text.trim().isEmpty();
    }
}

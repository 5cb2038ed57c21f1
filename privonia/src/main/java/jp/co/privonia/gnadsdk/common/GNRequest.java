/*
 * Holds one zone's request settings and assembles its ad request URLs. The constructor reads and
 * encodes the app's parameters once. Setters then change the zone, base URLs, test mode, geo
 * location and interstitial counts, and each getter builds a fresh URL from the current values.
 * Test mode decides at build time which of the two base URLs starts the URL, and setTestMode must
 * come before setTestSdkBaseUrl for the test URL to be kept.
 */
package jp.co.privonia.gnadsdk.common;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.privonia.gnadsdk.BuildConfig;

/**
 * Builds the ad request URLs of the banner list, the interstitial and the video, in the form of
 * GNAdLoader's: base URL, ver, zoneid, app_id and yield, then the app's parameters.
 */
public class GNRequest {
    private static final String TAG = "GNRequest";

    private final GNAdLogger log;
    private final Context context;
    /**
     * Sent unencoded as both zoneid and app_id.
     */
    private String zoneIds;
    /**
     * Both bases start empty, so a URL built before one is set begins with "?ver=".
     */
    private String sdkBaseUrl = "";
    private String sdkBaseUrlTest = "";
    private boolean testMode = false;
    private GNSLocation location = null;
    private int intersCnt = 0;
    private int intersRan = 0;
    private final String encodePkgName;
    private final String encodeApName;
    private final String encodeUa;
    private final String encodeLan;
    /**
     * Appended exactly as GNSTermUtil returns it, without encode, as is encodeApName.
     */
    private final String carrier;
    private final String encodeModelName;

    public GNRequest(GNAdLogger log, Context context, String zoneIds) {
        this.log = log;
        this.context = context;
        this.zoneIds = zoneIds;
        // The app's parameters, as GNAdView.setAppInfo sends them.
        encodePkgName = encode(GNSTermUtil.getPkgnm(context));
        encodeApName = GNSTermUtil.getApnm(context);
        encodeUa = encode(GNUtil.getUA(context.getApplicationContext()));
        encodeLan = encode(GNUtil.getLocale(context).getLanguage());
        carrier = GNSTermUtil.getCarrier(context);
        encodeModelName = encode(Build.MODEL);
    }

    public GNRequest(GNAdLogger log, Context context, int zoneId) {
        this(log, context, String.valueOf(zoneId));
    }

    /**
     * Form-encodes in UTF-8, e.g. "en US" becomes "en+US". Null gives "", and so does the encoding
     * exception, which a Java runtime never raises for UTF-8.
     */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public void setSdkBaseUrl(String url) {
        this.sdkBaseUrl = url;
    }

    public void setSdkBaseUrlTest(String url) {
        this.sdkBaseUrlTest = url;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * Taken only in test mode, as GNAdLoader does.
     */
    public void setTestSdkBaseUrl(String url) {
        // A null or empty URL, or any URL while test mode is off, leaves the earlier test base in
        // place; setSdkBaseUrlTest sets it with no such checks.
        if (testMode && url != null && url.length() > 0) {
            this.sdkBaseUrlTest = url;
        }
    }

    /**
     * When enabled, the position of the network provider goes on the URL as geo_lat and geo_lng.
     */
    public void setGeoLocationEnable(boolean enable) {
        // Enabling again keeps the existing GNSLocation; disabling drops it, so the geo parameters
        // are left out from the next build on.
        if (enable) {
            if (location == null) {
                location = new GNSLocation(context);
            }
        } else {
            location = null;
        }
    }

    public void setZoneID(int zoneId) {
        this.zoneIds = String.valueOf(zoneId);
    }

    public void setIntersCnt(int intersCnt) {
        this.intersCnt = intersCnt;
    }

    public void setIntersRan(int intersRan) {
        this.intersRan = intersRan;
    }

    public String getEncodePkgName() {
        return encodePkgName;
    }

    public String getEncodeApName() {
        return encodeApName;
    }

    private String getBaseUrl() {
        return testMode ? sdkBaseUrlTest : sdkBaseUrl;
    }

    private String getRequestURL(String extra) {
        StringBuilder url = new StringBuilder(getBaseUrl());
        url.append("?ver=").append(BuildConfig.VERSION_NAME)
                .append("&zoneid=").append(zoneIds)
                .append("&app_id=").append(zoneIds)
                .append("&yield=").append(GNAdConstants.GN_CONST_YIELD)
                .append(extra)
                .append("&ap_id=").append(encodePkgName)
                .append("&ap_name=").append(encodeApName)
                .append("&ua=").append(encodeUa)
                .append("&lan=").append(encodeLan)
                .append("&carrie=").append(carrier)
                .append("&dv_model=").append(encodeModelName);
        // Geo parameters are added only when both coordinates are non-empty.
        if (location != null && location.latitude.length() > 0 && location.longitude.length() > 0) {
            url.append("&geo_lat=").append(location.latitude).append("&geo_lng=").append(location.longitude);
        }
        log.debug(TAG, "request URL " + url);
        return url.toString();
    }

    public String getBannerAdTagRequestURL() {
        return getRequestURL("");
    }

    public String getIntersAdTagRequestURL() {
        // E.g. counts 3 and 50 add "&inters_cnt=3&inters_ran=50".
        return getRequestURL("&inters_cnt=" + intersCnt + "&inters_ran=" + intersRan);
    }

    /**
     * Video requests share the interstitial URL, counts included.
     */
    public String getVastAdTagRequestURL() {
        return getIntersAdTagRequestURL();
    }
}

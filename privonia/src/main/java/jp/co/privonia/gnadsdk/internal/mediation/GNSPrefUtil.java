package jp.co.privonia.gnadsdk.internal.mediation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashSet;
import java.util.Set;

import jp.co.privonia.gnadsdk.BuildConfig;
import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNUtil;

/**
 * The SDK's values kept in SharedPreferences: the user agent, the zone settings that the zone
 * info stores per zone type, start counts and the media URLs that failed to play.
 */
public class GNSPrefUtil {
    private static final String TAG = "GNSPrefUtil";

    private static final String PREFERENCE_FILE_NAME = "privonia_pref";
    private static final String KEY_USER_AGENT = "user_agent";
    private static final String KEY_PRELOAD_FLAG = "preload_flag_";
    private static final String KEY_SHOW_RATE = "show_rate_";
    private static final String KEY_ADAPTER_VERSION = "adapter_version_";
    private static final String KEY_MEDIA_URL_BLACKLIST = "media_url_blacklist";

    /** Show rate of a zone whose zone info has not been stored: always show. */
    static final int DEFAULT_SHOW_RATE = 100;

    private static SharedPreferences getPreferences(Context context) {
        // All of the SDK's values share this one private file.
        return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored user agent; the first call on the main thread reads the web view's and stores it.
     * Off the main thread, before that, it is null.
     */
    public static String getUserAgent(Context context) {
        String ua = getPreferences(context).getString(KEY_USER_AGENT, null);
        // A null user agent is never stored, so the next call on the main thread tries again.
        if (ua == null && Looper.myLooper() == Looper.getMainLooper()) {
            ua = GNUtil.getUA(context);
            if (ua != null) {
                getPreferences(context).edit().putString(KEY_USER_AGENT, ua).apply();
            }
        }
        return ua;
    }

    private static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        try {
            // Any failure, including a missing or unavailable Google Play services, gives null
            // here.
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            GNAdLogger.getInstance().debug_w(TAG, "AdvertisingIdClient " + e);
            return null;
        }
    }

    /**
     * The advertising ID, or "" when Google Play services don't answer. Blocks: call it off the
     * main thread.
     */
    public static String getGaid(Context context) {
        AdvertisingIdClient.Info info = getAdvertisingIdInfo(context);
        String id = info != null ? info.getId() : null;
        return id != null ? id : "";
    }

    /**
     * Whether the user limits ad tracking; false when Google Play services don't answer. Blocks.
     */
    public static boolean getGaidIsLimitTracking(Context context) {
        AdvertisingIdClient.Info info = getAdvertisingIdInfo(context);
        return info != null && info.isLimitAdTrackingEnabled();
    }

    /**
     * The key of a zone type's stored values: reward video zones use the empty key, other zone
     * types their enum name.
     */
    static String getZoneTypeKey(GNSZoneInfo.ZoneType zoneType) {
        // For example, the show rate of a FullscreenInterstitial zone is kept under
        // show_rate_FullscreenInterstitial.
        return zoneType != GNSZoneInfo.ZoneType.RewardVideo ? zoneType.toString() : "";
    }

    public static boolean getPreloadFlag(Context context, String zoneType) {
        // False until a zone info answer has been stored for this zone type.
        return getPreferences(context).getBoolean(KEY_PRELOAD_FLAG + zoneType, false);
    }

    static void setPreloadFlag(Context context, String zoneType, boolean preload) {
        getPreferences(context).edit().putBoolean(KEY_PRELOAD_FLAG + zoneType, preload).apply();
    }

    public static int getShowRate(Context context, String zoneType) {
        return getPreferences(context).getInt(KEY_SHOW_RATE + zoneType, DEFAULT_SHOW_RATE);
    }

    static void setShowRate(Context context, String zoneType, int rate) {
        getPreferences(context).edit().putInt(KEY_SHOW_RATE + zoneType, rate).apply();
    }

    /**
     * The adapter version stored for a zone type; adapters that stored none are taken to be as new
     * as the SDK.
     */
    public static String getAdapterVersion(Context context, String zoneType) {
        return getPreferences(context).getString(KEY_ADAPTER_VERSION + zoneType, BuildConfig.VERSION_NAME);
    }

    /**
     * These generic keys share the file with the SDK's own keys, so callers must not use the
     * prefixes above.
     */
    public static int getPrefIntValue(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setPrefIntValue(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static long getPrefLongValue(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public static void setPrefLongValue(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static Set<String> getMediaURLBlackList(Context context) {
        // Copied so callers may change the set; the set SharedPreferences returns must not be
        // modified.
        return new HashSet<String>(getPreferences(context).getStringSet(KEY_MEDIA_URL_BLACKLIST, new HashSet<String>()));
    }

    /**
     * Synchronized so two adds in this process cannot both read the old set and lose one URL. Null
     * or empty URLs are ignored.
     */
    public static synchronized void addMediaURLToBlackList(Context context, String mediaURL) {
        if (mediaURL == null || mediaURL.length() == 0) {
            return;
        }
        Set<String> blackList = getMediaURLBlackList(context);
        blackList.add(mediaURL);
        getPreferences(context).edit().putStringSet(KEY_MEDIA_URL_BLACKLIST, blackList).apply();
    }
}

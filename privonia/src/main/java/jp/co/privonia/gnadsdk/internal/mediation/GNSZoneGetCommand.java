/*
 * Fetches one zone's info on a background thread and hands the result to its listener on the main
 * thread. execGetZoneInfo or forceUpdate builds the request URL from the info URL, the SDK version
 * and the zone id. A new thread then GETs and parses it, and report posts either updateSuccess or
 * updateFail back through the main-looper handler. The info URL and a listener must be set before
 * a request; after destroy, no request starts and no result is delivered. Parsing also stores the
 * zone type's show rate and preload flag in preferences.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.privonia.gnadsdk.BuildConfig;
import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;

/**
 * Fetches a zone's info from the zone info URL and reports it on the main thread. The answer is a
 * JSON object (README): zoneid, zone_type, limit, reset, rate, preload and the ad sources.
 */
class GNSZoneGetCommand {
    private static final String TAG = "ZoneGetCommand";
    /**
     * Milliseconds, applied separately to the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 5000;

    interface GNSZoneGetCommandListener {
        void updateSuccess(GNSZoneInfo zoneInfo);

        void updateFail(int errCode, String errMessage, Exception e);
    }

    private final Activity mActivity;
    private final String mUserAgent;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final GNAdLogger mLog = GNAdLogger.getInstance();
    private String mZoneId;
    private String mZoneInfoUrl;
    private GNSZoneGetCommandListener mListener;
    /**
     * Set when a request starts and cleared on the main thread when its result is posted; guarded
     * by this object's lock.
     */
    private boolean mRequesting = false;
    private boolean mDestroyed = false;

    GNSZoneGetCommand(Activity activity, String zoneId, String userAgent) {
        mActivity = activity;
        mZoneId = zoneId;
        mUserAgent = userAgent;
    }

    void setZoneId(String zoneId) {
        mZoneId = zoneId;
    }

    void setZoneInfoUrl(String url) {
        mZoneInfoUrl = url;
    }

    void setZoneGetCommandListener(GNSZoneGetCommandListener listener) {
        mListener = listener;
    }

    /**
     * Requests the zone info unless a request is already on its way.
     */
    synchronized void execGetZoneInfo() {
        // Skips while a request is pending. forceUpdate does not check the flag, so it can start a
        // second request, and the first result to arrive clears the flag.
        if (!mRequesting) {
            forceUpdate();
        }
    }

    /**
     * Requests the zone info again.
     */
    synchronized void forceUpdate() {
        if (mDestroyed) {
            return;
        }
        mRequesting = true;
        final String url = mZoneInfoUrl + "?ver=" + BuildConfig.VERSION_NAME + "&zoneid=" + mZoneId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                request(url);
            }
        }).start();
    }

    /**
     * A running request is not stopped; report drops its result instead.
     */
    void destroy() {
        mDestroyed = true;
        mListener = null;
    }

    private void request(String url) {
        mLog.debug(TAG, "zone info request " + url);
        try {
            GNSHttpConnection connection = new GNSHttpConnection();
            connection.setUrl(url).setConnectTimeout(TIMEOUT).setReadTimeout(TIMEOUT);
            if (mUserAgent != null) {
                connection.setUserAgent(mUserAgent);
            }
            connection.execGet();
            // Any status other than HTTP 200 becomes ERR_STATUS_CODE_IS_NOT_OK through the
            // GNSException branch.
            if (connection.getStatusCode() != GNSHttpConnection.HTTP_OK) {
                throw new GNSException(GNSException.ERR_STATUS_CODE_IS_NOT_OK);
            }
            mLog.debug(TAG, "zone info " + connection.getBody());
            // Parsing, including the preference writes inside it, runs on this worker thread.
            final GNSZoneInfo zoneInfo = parse(connection.getBody());
            report(new Runnable() {
                @Override
                public void run() {
                    mListener.updateSuccess(zoneInfo);
                }
            });
        } catch (final GNSException e) {
            report(new Runnable() {
                @Override
                public void run() {
                    mListener.updateFail(e.getCode(), e.getMessage(), e);
                }
            });
        } catch (final Exception e) {
            // An answer that is not the zone info JSON counts as missing zone info.
            report(new Runnable() {
                @Override
                public void run() {
                    mListener.updateFail(GNSException.ERR_NO_EXISTS_ZONE_INFO, e.getMessage(), e);
                }
            });
        }
    }

    /**
     * Reads the zone and stores its show rate and preload flag per zone type, under the key that
     * GNSAdMediator reads them with.
     */
    private GNSZoneInfo parse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        GNSZoneInfo zoneInfo = new GNSZoneInfo();
        zoneInfo.zoneid = json.optInt("zoneid", 0);
        // A missing zone_type counts as RewardVideo. An unknown name makes valueOf throw
        // IllegalArgumentException, which ends in ERR_NO_EXISTS_ZONE_INFO.
        zoneInfo.zoneType = GNSZoneInfo.ZoneType.valueOf(json.optString("zone_type", GNSZoneInfo.ZoneType.RewardVideo.name()));
        zoneInfo.zoneinfoLimit = json.optInt("limit", 0);
        zoneInfo.zoneinfoReset = json.optInt("reset", 0);
        // RewardVideo maps to the empty key and every other type to its enum name, which is
        // appended to the preference key prefixes.
        String prefKey = GNSPrefUtil.getZoneTypeKey(zoneInfo.zoneType);
        // A missing rate stores 100, the same value getShowRate gives for a zone type that was
        // never stored.
        GNSPrefUtil.setShowRate(mActivity, prefKey, json.optInt("rate", GNSPrefUtil.DEFAULT_SHOW_RATE));
        GNSPrefUtil.setPreloadFlag(mActivity, prefKey, json.optBoolean("preload", false));
        GNSZoneInfoSource.getGNSZoneInfoSource(mActivity, mZoneId, zoneInfo, json.optString("sources", ""), mLog, false);
        return zoneInfo;
    }

    private void report(final Runnable callback) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared even when the result is then dropped, so a destroyed or listener-less
                // command does not stay marked as requesting.
                synchronized (GNSZoneGetCommand.this) {
                    mRequesting = false;
                }
                // Checked when the post runs, so a destroy in the meantime discards the result.
                if (mListener != null && !mDestroyed) {
                    callback.run();
                }
            }
        });
    }
}

/*
 * Holds the SDK's process-wide environment settings in one lazily created shared instance. These
 * settings are the SDK test mode, the test server base URLs, the ad network test mode, the
 * connection type and the crash-reporting switches. setManifestMetaData reads the application's
 * manifest meta-data through PackageManager and passes each key that is present to the matching
 * setter. Keys that are absent leave the current value, so the field initializers act as defaults.
 * Every setter returns this for chaining, and the three string setters ignore null or empty input,
 * so they cannot clear a value once it is set.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

/**
 * GNSDKの環境設定情報を扱うControllerクラス<br />
 */
public class GNSEnv {

    /** ロギング時のタグ名 */
    public static final String TAG = "Env";

    /** ADNW(テストモード) : OFF */
    public static final boolean ADNW_TEST_MODE_FALSE = false;

    /** ADNW(テストモード) : ON */
    public static final boolean ADNW_TEST_MODE_TRUE = true;

    /** テストモード：OFF */
    public static final boolean TEST_MODE_FALSE = false;

    /** テストモード：ON */
    public static final boolean TEST_MODE_TRUE = true;

    /** ネットワーク接続種別：WiFi */
    public static final String CONNECTION_TYPE_WIFI = "wifi";

    /** ネットワーク接続種別：移動体通信 */
    public static final String CONNECTION_TYPE_IMT = "imt";

    /** 接続先サーバー環境(テストモード)用URL */
    private String mTestSdkBaseUrl;

    /** ADNW(テストモード) */
    private boolean mAdnwTestMode = ADNW_TEST_MODE_FALSE;

    /** GNSDK テストモード */
    private boolean mTestMode = TEST_MODE_FALSE;

    /** NAD接続先サーバ環境値(テストモード)用URL */
    private String mTestNadSdkBaseUrl;

    /** 接続環境(Wi-Fi/キャリア)*/
    private String mConnectionType;

    /** クラッシュレポート送信-有効 */
    private boolean mCrashReportingEnabled = true;

    /** クラッシュレポート送信-テストモード */
    private boolean mCrashReportingTestMode = false;

    /** GNSDK環境管理クラスのインタンス */
    private static GNSEnv mInstance;

    /**
     * 本クラスのインスタンスを取得します。<br />
     *
     * @return 本クラスのインスタンス
     */
    public synchronized static GNSEnv getInstance() {
        // The method is synchronized, so threads calling it at the same time share one
        // check-and-create and all get the same instance, which is kept for the life of the
        // process.
        if (mInstance == null) {
            mInstance = new GNSEnv();
        }
        return mInstance;
    }

    /**
     * AndroidManifestにセットされたmetadataをセットします。<br />
     *
     * @param context コンテキスト
     * @return 本クラスのインスタンス
     */
    public GNSEnv setManifestMetaData(Context context) {
        // Each key must equal the android:name of a meta-data element inside the manifest's
        // application element, or it is never read.
        final String META_DATA_TEST_MODE = "jp.co.privonia.gnadsdk.internal.mediation.gnsenv.test_mode";
        final String META_DATA_TEST_SDK_BASE_URL = "jp.co.privonia.gnadsdk.internal.mediation.gnsenv.test_sdk_base_url";
        final String META_DATA_TEST_NAD_SDK_BASE_URL = "jp.co.privonia.gnadsdk.internal.mediation.gnsenv.test_nad_sdk_base_url";
        final String META_DATA_ADNW_TEST_MODE = "jp.co.privonia.gnadsdk.internal.mediation.gnsenv.adnw_test_mode";
        final String META_DATA_CONNECTION_TYPE = "jp.co.privonia.gnadsdk.internal.mediation.gnsenv.connection_type";
        // The two crash-reporting keys use a logreporter prefix instead of the gnsenv prefix used
        // by the other keys.
        final String META_DATA_CRASH_REPORTING_ENABLED = "jp.co.privonia.gnadsdk.internal.logreporter.logenabled";
        final String META_DATA_CRASH_REPORTING_TEST_MODE = "jp.co.privonia.gnadsdk.internal.logreporter.test_mode";

        // With a null context nothing is read or logged, and the instance is returned with its
        // values unchanged.
        if (context != null) {
            try {

                GNAdLogger logger = GNAdLogger.getInstance();
                logger.debug(TAG, "GNSEnv setManifestMetaData()");

                // ApplicationInfo アプリケーション情報
                ApplicationInfo applicationInfo = context.getPackageManager()
                        .getApplicationInfo(
                                context.getPackageName(),
                                PackageManager.GET_META_DATA);

                // metaData is null when the application element declares no meta-data at all, and
                // in that case no field changes.
                if (applicationInfo.metaData != null) {
                    logger.debug(TAG, "GNSEnv setManifestMetaData() metaData exists");

                    // テストモード
                    if (applicationInfo.metaData
                            .containsKey(META_DATA_TEST_MODE)) {
                        // Because containsKey is checked first, the false fallback applies only
                        // when the key exists but holds a non-boolean value. Bundle.getBoolean
                        // returns the default on a type mismatch.
                        setTestMode(applicationInfo.metaData.getBoolean(META_DATA_TEST_MODE, TEST_MODE_FALSE));
                        logger.debug(TAG, "gnsenv.test_mode=" + getTestMode());
                    }

                    // 接続先サーバー環境(テストモード)
                    if (applicationInfo.metaData.containsKey(META_DATA_TEST_SDK_BASE_URL)) {
                        // getString gives null when the manifest value was stored as a non-string
                        // type such as a number. The setter then ignores it and keeps any earlier
                        // URL.
                        setTestSdkBaseUrl(applicationInfo.metaData.getString(META_DATA_TEST_SDK_BASE_URL));
                        logger.debug(TAG, "gnsenv.test_sdk_base_url=" + getTestSdkBaseUrl());
                    }

                    // NAD接続先サーバ環境値(テストモード)
                    if (applicationInfo.metaData.containsKey(META_DATA_TEST_NAD_SDK_BASE_URL)) {
                        setTestNadSdkBaseUrl(applicationInfo.metaData.getString(META_DATA_TEST_NAD_SDK_BASE_URL));
                        logger.debug(TAG, "gnsenv.test_nad_sdk_base_url=" + getTestNadSdkBaseUrl());
                    }

                    // ADNW(テストモード)
                    if (applicationInfo.metaData
                            .containsKey(META_DATA_ADNW_TEST_MODE)) {
                        // The same present-key rule as the SDK test mode applies, and a
                        // non-boolean value resolves to false.
                        setAdnwTestMode(applicationInfo.metaData.getBoolean(META_DATA_ADNW_TEST_MODE, ADNW_TEST_MODE_FALSE));
                        logger.debug(TAG, "gnsenv.adnw_test_mode=" + getAdnwTestMode());
                    }

                    // 接続環境(Wi-Fi/キャリア)
                    if (applicationInfo.metaData.containsKey(META_DATA_CONNECTION_TYPE)) {
                        // The constants suggest wifi or imt, but the setter stores any non-empty
                        // string unchecked.
                        setConnectionType(applicationInfo.metaData.getString(META_DATA_CONNECTION_TYPE));
                        logger.debug(TAG, "gnsenv.connection_type=" + getConnectionType());
                    }

                    // クラッシュレポート送信
                    if (applicationInfo.metaData.containsKey(META_DATA_CRASH_REPORTING_ENABLED)) {
                        // The fallback true matches the field's initial value, so only an explicit
                        // boolean false turns crash reporting off.
                        setCrashReportingEnabled(applicationInfo.metaData.getBoolean(META_DATA_CRASH_REPORTING_ENABLED, true));
                        logger.debug(TAG, "logreporter.logenabled=" + getCrashReportingEnabled());
                    }

                    // クラッシュレポート送信-テストモード
                    if (applicationInfo.metaData.containsKey(META_DATA_CRASH_REPORTING_TEST_MODE)) {
                        // The fallback here is true while the field starts as false. A key that is
                        // present but not boolean therefore switches crash-reporting test mode on.
                        setCrashReportingTestMode(applicationInfo.metaData.getBoolean(META_DATA_CRASH_REPORTING_TEST_MODE, true));
                        logger.debug(TAG, "logreporter.test_mode=" + getCrashReportingTestMode());
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The exception arises only if the app's own package name cannot be resolved. The
                // trace is printed, and fields already set by this call keep their new values.
                e.printStackTrace();
            }
        }
        // Returning this allows chaining, for example
        // GNSEnv.getInstance().setManifestMetaData(context).getTestMode().
        return this;
    }

    /**
     * GNSDKテストモードの設定値を取得します。<br />
     * @return TRUE：テストモード / FALSE：テストモードではない
     */
    public boolean getTestMode() {
        // Stays false unless setTestMode or a boolean manifest value sets it.
        return mTestMode;
    }


    /**
     * GNSDKテストモードの値をセットします。<br />
     * @param value テストモードの値<br />
     *
     * @return 本メソッドのthisインスタンス
     */
    public GNSEnv setTestMode(boolean value) {
        mTestMode = value;
        return this;
    }


    /**
     * 接続先サーバー環境(テストモード)のURLを取得します。<br />
     * @return 接続先サーバー環境(テストモード)用のURL
     */
    public String getTestSdkBaseUrl() {
        return mTestSdkBaseUrl;
    }

    /**
     * NAD(テストモード環境)の接続先サーバー環境値URLを取得します。<br />
     * @return テストモード環境のURL
     */
    public String getTestNadSdkBaseUrl() {
        return mTestNadSdkBaseUrl;
    }


    /**
     * 接続先サーバー環境 (テストモード)のURLを設定します。<br />
     * null または空文字の場合は設定しません。
     *
     * @param value 接続先サーバー環境 (テストモード)のURL

     * @return 本メソッドのthisインスタンス
     */
    public GNSEnv setTestSdkBaseUrl(String value) {
        if (value != null && value.length() > 0) {
            mTestSdkBaseUrl = value;
        }
        return this;
    }

    /**
     * NAD(テストモード)のサーバ環境値URLを設定します。<br />
     * null または空文字の場合は設定しません。
     * @param value 接続先サーバ環境値(テストモード)のURL

     * @return 本メソッドのthisインスタンス
     */
    public GNSEnv setTestNadSdkBaseUrl(String value) {
        // The same rule applies as for the SDK base URL: null or empty input keeps the previous
        // NAD URL.
        if (value != null && value.length() > 0) {
            mTestNadSdkBaseUrl = value;
        }
        return this;
    }

    /**
     * ADNW(テストモード)の設定値を取得します。<br />
     *
     * @return TRUE：ADNW(テストモード) / FALSE：ADNWテストモードではない
     */
    public boolean getAdnwTestMode() {
        return mAdnwTestMode;
    }

    /**
     * ADNW(テストモード)の値をセットします。<br />
     *
     * @param value テストモードの値<br />
     *
     * @return 本メソッドのthisインスタンス
     */
    public GNSEnv setAdnwTestMode(boolean value) {
        mAdnwTestMode = value;
        return this;
    }

    /**
     * ネットワーク接続種別を取得します。
     *
     * @return wifi/imt/null （現在の状態）
     */
    public String getConnectionType() {
        // Returns null until a non-empty value has been set, either by the manifest or directly.
        return mConnectionType;
    }

    /**
     * ネットワーク接続種別を設定します。
     *
     * @param value ネットワーク接続種別
     *
     * @return 本メソッドのthisインスタンス
     */
    public GNSEnv setConnectionType(String value) {
        // Empty or null input is ignored, so the type can change but never return to null.
        if (value != null && value.length() > 0) {
            mConnectionType = value;
        }
        return this;
    }

    /**
     * クラッシュレポート送信有効値取得します。
     * @return trueでクラッシュレポートが有効
     */
    public boolean getCrashReportingEnabled() {
        return mCrashReportingEnabled;
    }

    /**
     * クラッシュレポート送信有効値設定します。
     * @param enabled trueを設定でクラッシュレポートを有効にする
     * @return 本メソッドのthisインスタンス
     */
    public GNSEnv setCrashReportingEnabled(boolean enabled) {
        mCrashReportingEnabled = enabled;
        return this;
    }

    /**
     * クラッシュレポート送信-テストモード取得。
     * @return trueテストモードが有効
     */
    public boolean getCrashReportingTestMode() {
        return mCrashReportingTestMode;
    }

    /**
     * クラッシュレポートのテストモードの有効化を設定します。
     * @param enabled trueだったらテストモード発動
     * @return 本メソッドのthisインスタンス
     */
    public GNSEnv setCrashReportingTestMode(boolean enabled) {
        mCrashReportingTestMode = enabled;
        return this;
    }
}

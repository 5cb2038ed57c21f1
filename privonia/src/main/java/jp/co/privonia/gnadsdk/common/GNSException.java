package jp.co.privonia.gnadsdk.common;

/**
 * A class that represents an exception that occurs inside the SDK.
 */
public class GNSException extends Exception {
    /** Error code for network error.(1001)  */
    public static final int ERR_NETWORK_ERROR = 1001;
    /** Error code for status code is not ok.(1011)  */
    public static final int ERR_STATUS_CODE_IS_NOT_OK = 1011;
    /** Error code for no exists zoneinfo.(1101)  */
    public static final int ERR_NO_EXISTS_ZONE_INFO = 1101;
    /** Error code for no exists zone sources.(1201)  */
    public static final int ERR_NO_EXISTS_ZONE_SOURCES = 1201;
    /** Error code for other error.(9001)   */
    public static final int ERR_OTHER = 9001;

    /** Error code for cannot show.(10511)   */
    public static final int ERR_AD_SHOW_CANNOT = 10511;
    /** Error code for already playing.(10521)   */
    public static final int ERR_AD_SHOW_PLAYING = 10521;
    /** Error code for limit over.(10531)   */
    public static final int ERR_AD_SHOW_LIMIT_OVER = 10531;
    /** Error code for rate.(10541)   */
    public static final int ERR_AD_SHOW_RATE = 10541;

    /** Error code for vast request exception error.(20001)   */
    public static final int ERR_VAST_REQUEST = 20001;
    /** Error code for vast invalid xml format error.(20011)   */
    public static final int ERR_VAST_INVALID_XML = 20011;
    /** Error code for vast tracking notification request error.(20021)   */
    public static final int ERR_VAST_TRACKING_REQUEST = 20021;

    /** Error code for media file request error.(21001)   */
    public static final int ERR_MEDIA_FILE_REQUEST = 21001;
    /** Error code for media file is larger than the disk cap.(21011) */
    public static final int ERR_MEDIA_FILE_MAX_SIZE = 21011;
    /** Error code for media url is blacklisted.(21012) */
    public static final int ERR_MEDIA_URL_BLACKLISTED = 21012;

    /** Error code for banner app id is required.(30001)   */
    public static final int ERR_BANNER_APP_ID_IS_REQUIRED = 30001;
    /** Error code for banner data is invalid.(30002)   */
    public static final int ERR_BANNER_INVALID_BANNER_DATA = 30002;
    /** Error code for banner no data.(30003)   */
    public static final int ERR_BANNER_EMPTY = 30003;

    // AdNetwork
    /** Error code for adnw init failed.(80001)   */
    public static final int ERR_ADNW_INIT_FAILED = 80001;
    /** Error code for adnw out of stock.(80011)   */
    public static final int ERR_ADNW_OUT_OF_STOCK = 80011;
    /** Error code for adnw start ad failed.(80021)   */
    public static final int ERR_ADNW_AD_START_FAILED = 80021;
    /** Error code for adnw end ad failed.(80031)   */
    public static final int ERR_ADNW_AD_END_FAILED = 80031;
    /** Error code for adnw incentive failed.(80041)   */
    public static final int ERR_ADNW_INCENTIVE_FAILED = 80041;
    /** Error code for adnw's certain time failed.(81001)   */
    public static final int ERR_ADNW_CERTAIN_TIME_FAILED = 81001;
    /**Error code which may occur when the version of GNAdSDK and Adapter is mismatched. (81011) */
    public static final int ERR_SDK_ADAPTER_VERSION_COMPATIBILITY = 81011;
    /** Error code for adnw Context is not Activity.(81101)   */
    public static final int ERR_ADNW_CONTEXT_IS_NOT_ACTIVITY = 81101;
    /** Error code for adnw other.(89001)   */
    public static final int ERR_ADNW_OTHER = 89001;

    /** Ad network name for Privonia.   */
    public static final String ADNETWORK_PRIVONIA = "Privonia";

    /** Code of Exception. */
    protected int mCode;
    /** Message of Exception. */
    protected String mMessage;
    /** AdNetwork name of Exception. */
    protected String mAdnetworkName;
    /** Adsource id. */
    protected String mAsid="";


    /**
     * Constructor.
     * Specify an error code
     * Ad network specified automatically. ("Privonia")
     * Description message automatically generated from the error code
     * @param code Error code
     */
    public GNSException(int code) {
        // The network name defaults to the Privonia constant, and the asid keeps its "" default.
        this.mCode = code;
        this.mMessage = getMessageByCode(code);
        this.mAdnetworkName = ADNETWORK_PRIVONIA;
    }

    /**
     * Constructor.
     * Specify an AdNetwork name and error code
     * Description message automatically generated from the error code
     * @param adnetworkName Ad network name
     * @param code Error code
     */
    public GNSException(String adnetworkName, int code) {
        // The network name is stored as passed, and null is kept. The asid keeps its "" default.
        this.mAdnetworkName = adnetworkName;
        this.mCode = code;
        this.mMessage = getMessageByCode(code);
    }

    /**
     * Constructor.
     * Specify an AdNetwork name error code, and a description message
     * @param adnetworkName Ad network name
     * @param code Error code
     * @param message Description message
     */
    public GNSException(String adnetworkName, int code, String message) {
        // The message is stored as given with no fallback, so a null message makes getMessage
        // return null.
        this.mAdnetworkName = adnetworkName;
        this.mCode = code;
        this.mMessage = message;
    }

    /**
     * Constructor.
     * Specify an AdNetwork name error code ,description message,asid
     * @param adnetworkName Ad network name
     * @param code Error code
     * @param message Description message
     */
    public GNSException(String adnetworkName, int code, String message, String asid) {
        // Only this constructor falls back to the code's text when the message is missing. For
        // example, (name, 1001, "", asid) yields "Network error.".
        this.mAdnetworkName = adnetworkName;
        this.mCode = code;
        // Both null and "" count as no message. Any other string, even whitespace only, is kept as
        // given.
        if(message != null && !message.equals("")){
            this.mMessage = message;
        }else {
            this.mMessage = getMessageByCode(code);
        }
        // Replaces the "" default with the argument, so a null asid makes getAdsourceId return
        // null.
        this.mAsid = asid;
    }

    /**
     * Constructor.
     * Specify an error code and a description message
     * @param code Error code
     * @param message Description message
     */
    public GNSException(int code, String message) {
        // The message is stored as given with no fallback, as in the three-argument constructor.
        // The network name is always the Privonia constant.
        this.mCode = code;
        this.mMessage = message;
        this.mAdnetworkName = ADNETWORK_PRIVONIA;
    }

    /**
     * Throwable's own message is never set, because no constructor passes one to super, so this
     * override is the only source of the text. Throwable's getLocalizedMessage and toString call
     * it, so they show mMessage as well.
     */
    @Override
    public String getMessage() {
        return mMessage;
    }

    /**
     * Get the error code.
     * @return Error code
     */
    public int getCode() {
        return mCode;
    }

    /**
     * Get the AdNetowrk name.
     * @return AdNetworkName
     */
    public String getAdnetworkName() {
        return mAdnetworkName;
    }

    /**
     * Get the Adsource Id.
     * @return Adsource Id
     */
    public String getAdsourceId() {
        // Returns "" unless the four-argument constructor set a value.
        return mAsid;
    }


    /**
     * Maps each error code to a fixed description. Any code without a branch here, including ones
     * declared in this class, gets the generic text at the end. Because the constructors call this
     * method, a subclass override runs before the subclass's own fields are initialised.
     */
    protected String getMessageByCode(int code) {
        if (code == GNSException.ERR_NETWORK_ERROR) {
            return "Network error.";
        }
        if (code == GNSException.ERR_STATUS_CODE_IS_NOT_OK) {
            return "statuscode is not ok.";
        }
        if (code == GNSException.ERR_NO_EXISTS_ZONE_INFO) {
            return "Could not get Zone information.";
        }
        if (code == GNSException.ERR_NO_EXISTS_ZONE_SOURCES) {
            return "Could not get Zone Adsource.";
        }
        if (code == GNSException.ERR_AD_SHOW_LIMIT_OVER) {
            return "Ad playback limit exceeded.";
        }
        if (code == GNSException.ERR_AD_SHOW_CANNOT) {
            return "Ad is not ready.";
        }
        if (code == GNSException.ERR_AD_SHOW_PLAYING) {
            return "You are already playing.";
        }
        if (code == GNSException.ERR_AD_SHOW_RATE) {
            return "Ad could not be acquired due to ad distribution ratio.";
        }
        if (code == GNSException.ERR_BANNER_APP_ID_IS_REQUIRED) {
            return "App Id is required.";
        }

        if (code == GNSException.ERR_BANNER_INVALID_BANNER_DATA) {
            return "Invalid banner data.";
        }

        if (code == GNSException.ERR_BANNER_EMPTY) {
            return "Banner data is empty.";
        }

        if (code == GNSException.ERR_ADNW_INIT_FAILED) {
            return "Failed to initialize ADNW.";
        }
        if (code == GNSException.ERR_ADNW_OUT_OF_STOCK) {
            return "ADNW stock outage occurred.";
        }
        if (code == GNSException.ERR_ADNW_AD_START_FAILED) {
            return "ADNW ad playback failed.";
        }
        if (code == GNSException.ERR_ADNW_AD_END_FAILED) {
            return "ADNW ad playback ended failing.";
        }
        if (code == GNSException.ERR_ADNW_INCENTIVE_FAILED) {
            return "I failed to grant ADNW's reward to you.";
        }
        if (code == GNSException.ERR_ADNW_CERTAIN_TIME_FAILED) {
            return "ADNW could not be loaded within a certain period of time.";
        }

        if (code == GNSException.ERR_SDK_ADAPTER_VERSION_COMPATIBILITY) {
            return "GNAdSDK and adapter version are not compatibility. ";
        }

        if (code == GNSException.ERR_ADNW_CONTEXT_IS_NOT_ACTIVITY) {
            return "ADNW Context is not activity.";
        }
        if (code == GNSException.ERR_ADNW_OTHER) {
            return "An error occurred in ADNW.";
        }
        if (code == GNSException.ERR_OTHER) {
            return "An error occurred.";
        }

        if (code == GNSException.ERR_VAST_REQUEST) {
            return "The VastUrl request failed.";
        }
        if (code == GNSException.ERR_VAST_INVALID_XML) {
            return "The format of VastXml is invalid.";
        }
        if (code == GNSException.ERR_VAST_TRACKING_REQUEST) {
            return "Vast tracking event request failed.";
        }

        if (code == GNSException.ERR_MEDIA_FILE_REQUEST) {
            return "The MediaFile request failed.";
        }
        if (code == GNSException.ERR_MEDIA_FILE_MAX_SIZE) {
            return "MediaFile is larger than the disk cap.";
        }


        // Fallback for any code without a branch above, including unknown or negative values.
        return "An exception error occurred.";
    }
}

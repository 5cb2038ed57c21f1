/*
 * Compile-time constants shared across the SDK: version strings, endpoint URLs built by appending
 * fixed paths to one host constant, and integer and text codes for tag types.
 */
package jp.co.privonia.gnadsdk.common;

public class GNAdConstants {
	
	public static final String GN_CONST_VERSION = "8.7.3";
	/**
	 * Always equal to GN_CONST_VERSION, so changing that one value updates both.
	 */
	public static final String COMPATIBILITY_SDK_VERSION = GN_CONST_VERSION;
	public static final String COMPATIBILITY_REWARD_ADAPTER_VERSION = "6.6.0";
	public static final String COMPATIBILITY_FULLSCREEN_ADAPTER_VERSION = "4.5.0";

	public static final String GN_CONST_YIELD = "1";
	
	/**
	 * Base host for every production endpoint below, so changing it moves all of them; no constant
	 * here is built from GN_CONST_URL_DEV.
	 */
	public static final String GN_CONST_URL = "https://ads.example";
	public static final String GN_CONST_URL_DEV = "https://dev.example";

	/**
	 * These are compile-time constants made from string literals, so Java inlines them into
	 * callers and a change here needs those callers recompiled.
	 */
	public static final String GN_CONST_BASE_URL = GN_CONST_URL + "/yie/ld/ms";
	public static final String GN_CONST_BASE_URL_TEST = "";
	public static final String GN_CONST_BASE_URL_VAST = GN_CONST_URL + "/yie/ld/vst";
	public static final String GN_CONST_BASE_URL_VAST_TEST = "";
	public static final String GN_CONST_BASE_URL_NAD = GN_CONST_URL + "/yie/ld/nad";
	public static final String GN_CONST_BASE_URL_NAD_TEST = "";
	
	/**
	 * Tag type ids 0 to 3 are distinct ints; YDN and mediation also have text keys, while NONE and
	 * MEDIATION_ADMOB have only ids.
	 */
	public static final int GN_TAG_TYPE_ID_NONE = 0;
	public static final int GN_TAG_TYPE_ID_YDN = 1;
	/**
	 * Starts with a space so it can be appended directly to an existing user-agent string.
	 */
	public static final String USERAGENT_SUFFIX_FOR_YDN = " YJIAdSDK/Privonia";
	public static final String GN_TAG_TYPE_TEXT_YDN = "privonia_sdk_tagtype_ydn";
	public static final int GN_TAG_TYPE_ID_MEDIATION = 2;
	public static final String GN_TAG_TYPE_TEXT_MEDIATION = "privonia_sdk_tagtype_mediation";
	public static final int GN_TAG_TYPE_ID_MEDIATION_ADMOB = 3;

	//Rewarded
	public static final String GN_CONST_REWAD_BASE_URL = GN_CONST_URL + "/yie/ld/rwd";

	// SDK mediation setting
	public static final String GN_CONST_SDK_MEDIATION_URL = GN_CONST_URL + "/yie/ld/sm";
}

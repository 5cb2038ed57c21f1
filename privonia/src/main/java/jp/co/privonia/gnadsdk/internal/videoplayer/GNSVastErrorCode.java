/*
 * Defines the numeric VAST error codes as int constants, grouped by hundreds: 100s for XML and
 * schema errors, 200s for trafficking, 300s for wrappers, 400s for linear ads, 500s for non-linear
 * ads, 600s for companions, and 900s for undefined and VPAID errors.
 * getVastErrorCodeByGNSErrorCode turns the SDK's GNSException codes into one of these. Only three
 * SDK codes map to a specific value; every other code becomes 900.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * VAST<br>
 * This is the class for VASTerrorcode.
 *
 */
public class GNSVastErrorCode {

    /**
     * The values follow the VAST standard's error codes, and each long name spells out what its
     * code means.
     */
    public final static int XML_PARSING_ERROR =                100;
    public final static int VAST_SCHEMA_VALIDATION_ERROR =     101;
    public final static int VAST_VERSION_OF_RESPONSE_NOT_SUPPORTED = 102;
    public final static int TRAFFICKING_ERROR_VIDEO_PLAYER_RECEIVED_AN_AD_TYPE_THAT_IT_WAS_NOT_EXPECTING_AND_OR_CANNOT_DISPLAY =  200;
    public final static int VIDEO_PLAYER_EXPECTING_DIFFERENT_LINEARITY = 201;
    public final static int VIDEO_PLAYER_EXPECTING_DIFFERENT_DURATION =  202;
    public final static int VIDEO_PLAYER_EXPECTING_DIFFERENT_SIZE =      203;
    public final static int GENERAL_WRAPPER_ERROR =                      300;
    public final static int TIMEOUT_OF_VAST_URI_PROVIDED_IN_WRAPPER_ELEMENT_OR_OF_VAST_URI_PROVIDED_IN_A_SUBSEQUENT_WRAPPER_ELEMENT_URI_WAS_EITHER_UNAVAILABLE_OR_REACHED_A_TIMEOUT_AS_DEFINED_BY_THE_VIDEO_PLAYER = 301;
    public final static int WRAPPER_LIMIT_REACHED_AS_DEFINED_BY_THE_VIDEO_PLAYER_TOO_MANY_WRAPPER_RESPONSES_HAVE_BEEN_RECEIVED_WITH_NO_INLINE_RESPONSE = 302;
    public final static int NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS =   303;
    public final static int GENERAL_LINEAR_ERROR_VIDEO_PLAYER_IS_UNABLE_TO_DISPLAY_THE_LINEAR_AD = 400;
    public final static int FILE_NOT_FOUND_UNABLE_TO_FIND_LINEAR_MEDIAFILE_FROM_URI =      401;
    /**
     * ERR_MEDIA_FILE_REQUEST maps here. As a result, download, cache-write and stream-close
     * failures from GNSMediaDownloader are all reported as 402.
     */
    public final static int TIMEOUT_OF_MEDIAFILE_URI =                                      402;
    /**
     * Also returned for ERR_MEDIA_FILE_MAX_SIZE, meaning a media file over the downloader's 30 MiB
     * limit.
     */
    public final static int COULDN_T_FIND_MEDIAFILE_THAT_IS_SUPPORTED_BY_THIS_VIDEO_PLAYER_BASED_ON_THE_ATTRIBUTES_OF_THE_MEDIAFILE_ELEMENT =  403;
    public final static int PROBLEM_DISPLAYING_MEDIAFILE_VIDEO_PLAYER_FOUND_A_MEDIAFILE_WITH_SUPPORTED_TYPE_BUT_COULDN_T_DISPLAY_IT_MEDIAFILE_MAY_INCLUDE_UNSUPPORTED_CODECS_DIFFERENT_MIME_TYPE_THAN_MEDIAFILE_TYPE_UNSUPPORTED_DELIVERY_METHOD_ETC =  405;
    public final static int GENERAL_NONLINEARADS_ERROR =                  500;
    public final static int UNABLE_TO_DISPLAY_NONLINEAR_AD_BECAUSE_CREATIVE_DIMENSIONS_DO_NOT_ALIGN_WITH_CREATIVEDISPLAY_AREA_IE_CREATIVE_DIMENSION_TOO_LARGE =501;
    public final static int UNABLE_TO_FETCH_NONLINEARADS_NONLINEAR_RESOURCE =                   502;
    public final static int COULDN_T_FIND_NONLINEAR_RESOURCE_WITH_SUPPORTED_TYPE =              503;
    public final static int GENERAL_COMPANIONADS_ERROR =                                        600;
    public final static int UNABLE_TO_DISPLAY_COMPANION_BECAUSE_CREATIVE_DIMENSIONS_DO_NOT_FIT_WITHIN_COMPANIONDISPLAY_AREA_IE_NO_AVAILABLE_SPACE =  601;
    public final static int UNABLE_TO_DISPLAY_REQUIRED_COMPANION =                                                                                     602;
    public final static int UNABLE_TO_FETCH_COMPANIONADS_COMPANION_RESOURCE =                                                                          603;
    public final static int COULDN_T_FIND_COMPANION_RESOURCE_WITH_SUPPORTED_TYPE =                                                                     604;
    /**
     * Fallback result of the mapping below for any unmatched code.
     */
    public final static int UNDEFINED_ERROR =           900;
    public final static int GENERAL_VPAID_ERROR =       901;

    /**
     * Compares the code with three GNSException constants in order. Example:
     * ERR_MEDIA_FILE_MAX_SIZE returns 403, and any code matching none of the three returns 900.
     */
    public static final int getVastErrorCodeByGNSErrorCode(int gnsErrorCode) {

        if (GNSException.ERR_VAST_REQUEST == gnsErrorCode) {
            // ERR_VAST_REQUEST becomes 200, the trafficking error for an ad the player did not
            // expect or cannot display.
            return TRAFFICKING_ERROR_VIDEO_PLAYER_RECEIVED_AN_AD_TYPE_THAT_IT_WAS_NOT_EXPECTING_AND_OR_CANNOT_DISPLAY;
        } else if(GNSException.ERR_MEDIA_FILE_REQUEST == gnsErrorCode) {
            return TIMEOUT_OF_MEDIAFILE_URI;
        } else if(GNSException.ERR_MEDIA_FILE_MAX_SIZE == gnsErrorCode) {
            return COULDN_T_FIND_MEDIAFILE_THAT_IS_SUPPORTED_BY_THIS_VIDEO_PLAYER_BASED_ON_THE_ATTRIBUTES_OF_THE_MEDIAFILE_ELEMENT;
        } else {
            return UNDEFINED_ERROR;
        }
    }
}

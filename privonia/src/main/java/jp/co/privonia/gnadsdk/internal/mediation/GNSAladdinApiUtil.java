package jp.co.privonia.gnadsdk.internal.mediation;

/**
 * Only a holder type for web API results is kept here.
 */
public class GNSAladdinApiUtil {

    /**
     * The status code and body of one web API request.
     */
    public static class WebAPIResult {
        public int returnCode;
        public String response;
    }
}

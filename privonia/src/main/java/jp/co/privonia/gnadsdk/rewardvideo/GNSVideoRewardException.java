package jp.co.privonia.gnadsdk.rewardvideo;

import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * A reward video's failure, with the ad network that gave it.
 */
public class GNSVideoRewardException extends GNSException {

    /**
     * Passes the network name, code and message unchanged to GNSException.
     */
    public GNSVideoRewardException(String adnetworkName, int code, String message) {
        super(adnetworkName, code, message);
    }
}

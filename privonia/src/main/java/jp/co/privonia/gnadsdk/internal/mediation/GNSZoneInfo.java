package jp.co.privonia.gnadsdk.internal.mediation;

import java.util.ArrayList;

/**
 * One zone of the zone info answer: its id, type, show limit and its ad sources in priority
 * order.
 */
public class GNSZoneInfo {

    public enum ZoneType {
        RewardVideo,
        FullscreenInterstitial
    }

    /**
     * 0 when the answer has no zoneid.
     */
    public int zoneid = 0;
    public ZoneType zoneType = ZoneType.RewardVideo;
    /** Starts allowed within the reset window; 0 means no limit. */
    public int zoneinfoLimit = 0;
    /** The window of the show limit, in minutes; 0 means the count never resets. */
    public int zoneinfoReset = 0;
    /**
     * Filled in answer order by GNSZoneInfoSource.getGNSZoneInfoSource.
     */
    public ArrayList<GNSZoneInfoSource> zoneInfoSourceArray = new ArrayList<GNSZoneInfoSource>();
}

/*
 * Builds minimal VAST 3.0 documents around given MediaFile and Tracking elements and checks what
 * GNSVastXmlParser takes from them. It looks at the media file chosen, its width and the duration.
 * It also checks how progress trackings are split into time offsets and percent offsets.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GNSVastXmlParserTest {

    /**
     * Every document has a 30-second duration and one impression; only the media files and
     * trackings differ between tests.
     */
    private static GNSVastXmlParser parse(String mediaFiles, String trackings) {
        return new GNSVastXmlParser(RuntimeEnvironment.getApplication(),
                "<VAST version=\"3.0\"><Ad><InLine><Impression>https://localhost/imp</Impression><Creatives><Creative>"
                        + "<Linear><Duration>00:00:30</Duration><TrackingEvents>" + trackings + "</TrackingEvents>"
                        + "<MediaFiles>" + mediaFiles + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>", 0);
    }

    private static String mediaFile(String type, String url) {
        // Width defaults to 640, and height is 360 for every file.
        return mediaFile(type, url, 640);
    }

    private static String mediaFile(String type, String url, int width) {
        return "<MediaFile type=\"" + type + "\" width=\"" + width + "\" height=\"360\">" + url + "</MediaFile>";
    }

    @Test
    public void theFirstMp4FileIsPlayed() {
        // Its query string kept, and its own size reported.
        GNSVastXmlParser vast = parse(mediaFile("video/webm", "https://localhost/a.webm", 1280)
                + mediaFile("video/mp4", "https://localhost/b.mp4?v=1")
                + mediaFile("video/mp4", "https://localhost/c.mp4", 320)
                + mediaFile("video/mp4", "https://localhost/d.mp4", 320), "");
        // The webm file is skipped and the first mp4 is chosen, even though the later mp4 files
        // are smaller.
        assertEquals("https://localhost/b.mp4?v=1", vast.getMediaFileUrl());
        // 640 is the chosen file's own width, not the 1280 of the first file in the list.
        assertEquals(640, vast.getMediaFileWidth());
        // 00:00:30 is read as 30 seconds.
        assertEquals(30.0f, vast.getDurationSec(), 0.0f);

        // With no mp4 file in the document, there is no URL.
        assertNull(parse(mediaFile("video/webm", "https://localhost/a.webm"), "").getMediaFileUrl());
    }

    @Test
    public void progressTrackingsKeepTheirOffsets() {
        GNSVastXmlParser vast = parse(mediaFile("video/mp4", "https://localhost/c.mp4"),
                "<Tracking event=\"progress\" offset=\"00:00:05\">https://localhost/p5s</Tracking>"
                        + "<Tracking event=\"progress\" offset=\"25%\">https://localhost/p25</Tracking>"
                        + "<Tracking event=\"progress\" offset=\"12.5%\">https://localhost/p12</Tracking>"
                        + "<Tracking event=\"start\">https://localhost/start</Tracking>");
        // A time offset goes to the millisecond list: 00:00:05 becomes 5000.
        assertEquals(1, vast.getTrackingProgressMsecs().size());
        assertEquals(5000, vast.getTrackingProgressMsecs().get(0).getEventOffsetMsec());
        assertEquals(2, vast.getTrackingProgressPercents().size());
        assertEquals(25, vast.getTrackingProgressPercents().get(0).getEventOffsetPercent());
        // 12.5% is kept as 12, so the fraction is dropped; percent entries keep document order.
        assertEquals(12, vast.getTrackingProgressPercents().get(1).getEventOffsetPercent());
        // The start event's URL is found under type 2, apart from the progress lists.
        assertEquals("https://localhost/start", vast.getTrackingByType(2).get(0));
    }
}

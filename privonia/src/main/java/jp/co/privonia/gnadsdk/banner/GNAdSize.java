/*
 * Fixed banner dimensions as width/height pairs, plus a lookup from a pair back to its constant.
 */
package jp.co.privonia.gnadsdk.banner;

public enum GNAdSize {
    W320H50(320, 50), W320H48(320, 48), W300H250(300, 250), W728H90(728, 90), W468H60(468, 60), W120H600(120, 600),
    W160H600(160, 600), W320H100(320, 100), W57H57(57, 57), W76H76(76, 76),

    W480H32(480, 32),
    W768H66(768, 66), W1024H66(1024, 66),
    GNAdSizeCustom(1, 1);
    public int w, h;

    GNAdSize(int w, int h) {
        this.w = w;
        this.h = h;
    }

    public int getWidth() {
        return w;
    }

    public int getHeight() {
        return h;
    }

    /**
     * Scans every constant and keeps the last match. An unmatched pair such as 100×100 falls back
     * to W320H50, while 1×1 yields GNAdSizeCustom.
     */
    public static GNAdSize fromValue(int w, int h) {
        GNAdSize ret = W320H50;
        for (GNAdSize size : values()) {
            ret = (size.getWidth() == w && size.getHeight() == h) ? size : ret;
        }
        return ret;
    }
}

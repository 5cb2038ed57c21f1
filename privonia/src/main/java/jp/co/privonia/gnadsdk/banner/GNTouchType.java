package jp.co.privonia.gnadsdk.banner;

/**
 * How a touch on the banner counts as a click: a tap, a tap or a flick, or the touch-down alone.
 */
public enum GNTouchType {
    /**
     * TOUCHDOWN counts the press itself, without waiting for release.
     */
    TAP, TAP_AND_FLICK, TOUCHDOWN
}

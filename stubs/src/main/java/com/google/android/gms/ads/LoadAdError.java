/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which the
 * package registries do not serve. It holds only the members this project calls.
 */
package com.google.android.gms.ads;

/**
 * Only a code is held; the real LoadAdError also carries a message and domain.
 */
public final class LoadAdError {
    private final int code;

    public LoadAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which the
 * package registries do not serve. It holds only the members this project calls.
 */
package com.google.android.gms.ads.mediation;

/**
 * No members here; the real interface declares getters such as getKeywords.
 */
public interface MediationAdRequest {
}

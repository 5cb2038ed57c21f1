package jp.co.privonia.gnsbanneradapter;

import jp.co.privonia.gnadsdk.mediation.GNAdMediationAdmobAdapter;

/**
 * A banner adapter plug-in as an app ships it beside the SDK, named by a zone answer's
 * mediation_adnws: here the SDK's own AdMob adapter under the plug-in package.
 */
public class GNSAdapterAdmobBannerAd extends GNAdMediationAdmobAdapter {
}

/*
 * Callbacks the game implements: one for full-screen loads, one for the whole show of a
 * full-screen ad, and one for banner and MREC views, which have load, click and revenue steps but
 * no displayed or hidden step.
 */
package com.garsavan.ads

public interface GarsavanAdsLoadCallback {
    public fun onAdLoadSuccess(garsavanAd: GarsavanAd)
    public fun onAdLoadFailed(garsavanAdError: GarsavanAdError)
}

public interface GarsavanAdsShowCallback {
    public fun onAdDisplayed(garsavanAd: GarsavanAd)
    public fun onAdShowFailed(garsavanAd: GarsavanAd, garsavanAdError: GarsavanAdError)
    public fun onAdClicked(garsavanAd: GarsavanAd)
    public fun onAdRevenuePaid(garsavanAd: GarsavanAd)
    public fun onUserRewarded(garsavanAd: GarsavanAd)
    public fun onAdHidden(garsavanAd: GarsavanAd)
}

public interface GarsavanAdsAdViewCallback {
    public fun onAdLoadSuccess(garsavanAd: GarsavanAd)
    public fun onAdLoadFailed(garsavanAdError: GarsavanAdError)
    public fun onAdClicked(garsavanAd: GarsavanAd)
    public fun onAdRevenuePaid(garsavanAd: GarsavanAd)
}

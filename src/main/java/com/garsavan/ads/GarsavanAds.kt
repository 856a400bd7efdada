/*
 * Declares the public ad API: factories for banner and MREC views, and load, ready check and show
 * for interstitials and rewarded ads, plus the AppLovin mediation functions under max. Loads
 * report through a GarsavanAdsLoadCallback. A show needs the Activity to show in and reports each
 * step of the show through a GarsavanAdsShowCallback.
 */
package com.garsavan.ads

import android.app.Activity
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.di.DependencyContainer

/**
 * Loads and shows ads; get it from [com.garsavan.GarsavanSdk.ads].
 */
public interface GarsavanAds {
    public val max: GarsavanApplovinFunctions

    public fun createBannerAdView(adUnitId: String): GarsavanAdView
    public fun createMrecAdView(adUnitId: String): GarsavanAdView

    public fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback)
    public fun isInterstitialReady(adUnitId: String): Boolean
    /**
     * placementId and customData may be null; the example passes null custom data.
     */
    public fun showInterstitial(activity: Activity, adUnitId: String, placementId: String?, customData: String?, callback: GarsavanAdsShowCallback)

    public fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback)
    public fun isRewardedReady(adUnitId: String): Boolean
    public fun showRewarded(activity: Activity, adUnitId: String, placementId: String?, customData: String?, callback: GarsavanAdsShowCallback)

    public companion object {
        /**
         * Usable before initialization, so consent can be set first.
         */
        @JvmStatic
        public val privacySettings: GarsavanPrivacySettings
            get() = DependencyContainer.privacySettings
    }
}

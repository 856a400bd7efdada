/*
 * Forwards JVM-static calls to GarsavanSdk, its ads object, GarsavanAds privacy settings and
 * GarsavanLogger, looking up the activity Unity currently holds for calls that need one. Banner
 * and MREC calls go to two lazily built UnityBanners managers, one per format, and both keep their
 * state keyed by ad unit id. Full-screen loads, shows and readiness checks, logging and privacy
 * flags go straight to the SDK. Nothing here checks that initialize has run before the other calls
 * reach GarsavanSdk.ads.
 */
package com.garsavan.unity_bridge

import com.garsavan.GarsavanInitCallback
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.util.GarsavanLogger
import com.garsavan.unity_bridge.internal.UnityBanners
import com.unity3d.player.UnityPlayer

object UnityBridge {
    private const val TAG = "UnityBridge"

    /**
     * The getter re-reads UnityPlayer.currentActivity on every access, so each call uses the
     * activity Unity holds at that moment; the lazy managers below capture it only once.
     */
    private val activity get() = UnityPlayer.currentActivity

    @Synchronized
    @JvmStatic
    fun initialize(
        apiKey: String,
        appId: String,
        applovinKey: String,
        userId: String?,
        callback: GarsavanInitCallback
    ) {
        // A null userId becomes an empty string, so the init config always gets a non-null id.
        val requestedUserId = userId.orEmpty()

        // This logs the raw userId, so a null shows as "null" here while the SDK receives "".
        GarsavanLogger.info(TAG, "initialize: $appId / $userId")

        // The SDK gets the application context rather than the activity, and mediation is always
        // MAX with the AppLovin key passed in.
        GarsavanSdk.initialize(
            activity.applicationContext,
            GarsavanInitConfig(
                apiKey,
                appId,
                requestedUserId
            ),
            GarsavanMediationInfo(
                GarsavanMediationInfo.GarsavanMediationType.MAX,
                applovinKey
            ),
            callback
        )
    }

    /**
     * This is built on the first banner call and keeps the activity current at that moment; its
     * init attaches its own full-screen overlay, and false selects banner sizing.
     */
    private val bannerManager by lazy { UnityBanners(activity, false) }
    /**
     * True selects MREC sizing, with a separate overlay, map and refresh set, so the same ad unit
     * id can be tracked independently as a banner and as an MREC.
     */
    private val mrecManager by lazy { UnityBanners(activity, true) }

    // AdViews

    @Synchronized
    @JvmStatic
    fun createBanner(
        adUnitId: String,
        position: String,
        callback: GarsavanAdsAdViewCallback
    ) {
        // The position must match an enum name exactly, so "bottomcenter" throws
        // IllegalStateException before any view is created or loaded.
        val adViewPosition = UnityBanners.AdViewPosition.fromString(position)
        bannerManager.createAdView(adUnitId, adViewPosition, callback)
    }

    @Synchronized
    @JvmStatic
    fun showBanner(adUnitId: String) {
        bannerManager.show(adUnitId)
    }

    @Synchronized
    @JvmStatic
    fun hideBanner(adUnitId: String) {
        bannerManager.hide(adUnitId)
    }

    @Synchronized
    @JvmStatic
    fun loadBanner(adUnitId: String) {
        bannerManager.load(adUnitId)
    }

    @Synchronized
    @JvmStatic
    fun startBannerAutoRefresh(adUnitId: String) {
        bannerManager.startAutoRefresh(adUnitId)
    }

    @Synchronized
    @JvmStatic
    fun stopBannerAutoRefresh(adUnitId: String) {
        bannerManager.stopAutoRefresh(adUnitId)
    }

    @Synchronized
    @JvmStatic
    fun destroyBanner(adUnitId: String) {
        bannerManager.destroy(adUnitId)
    }

    @Synchronized
    @JvmStatic
    fun createMrec(
        adUnitId: String,
        position: String,
        callback: GarsavanAdsAdViewCallback
    ) {
        // The parsing here is the same as for banners, so a bad position throws before mrecManager
        // is touched.
        val adViewPosition = UnityBanners.AdViewPosition.fromString(position)
        mrecManager.createAdView(adUnitId, adViewPosition, callback)
    }

    @Synchronized
    @JvmStatic
    fun showMrec(adUnitId: String) {
        mrecManager.show(adUnitId)
    }

    @Synchronized
    @JvmStatic
    fun hideMrec(adUnitId: String) {
        mrecManager.hide(adUnitId)
    }

    @Synchronized
    @JvmStatic
    fun loadMrec(adUnitId: String) {
        mrecManager.load(adUnitId)
    }

    @Synchronized
    @JvmStatic
    fun startMrecAutoRefresh(adUnitId: String) {
        mrecManager.startAutoRefresh(adUnitId)
    }

    @Synchronized
    @JvmStatic
    fun stopMrecAutoRefresh(adUnitId: String) {
        mrecManager.stopAutoRefresh(adUnitId)
    }

    @Synchronized
    @JvmStatic
    fun destroyMrec(adUnitId: String) {
        mrecManager.destroy(adUnitId)
    }

    // Full Screens

    @JvmStatic
    fun showInterstitial(
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) {
        // Showing passes the current activity, while loading below needs only the ad unit id.
        GarsavanSdk.ads.showInterstitial(
            activity,
            adUnitId,
            placementId,
            customData,
            callback
        )
    }

    @JvmStatic
    fun showRewarded(
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) {
        GarsavanSdk.ads.showRewarded(
            activity,
            adUnitId,
            placementId,
            customData,
            callback
        )
    }

    @Synchronized
    @JvmStatic
    fun loadInterstitial(
        adUnitId: String,
        callback: GarsavanAdsLoadCallback
    ) {
        GarsavanSdk.ads.loadInterstitial(adUnitId, callback)
    }

    @Synchronized
    @JvmStatic
    fun loadRewarded(
        adUnitId: String,
        callback: GarsavanAdsLoadCallback
    ) {
        GarsavanSdk.ads.loadRewarded(adUnitId, callback)
    }

    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean {
        return GarsavanSdk.ads.isInterstitialReady(adUnitId)
    }

    @JvmStatic
    fun isRewardedReady(adUnitId: String): Boolean {
        return GarsavanSdk.ads.isRewardedReady(adUnitId)
    }

    // Logger

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
        // This is a global flag on the logger, so it also silences the initialize log line and
        // both banner managers.
        GarsavanLogger.enableLogs = enabled
    }

    // Mediation

    object Mediation {
        /**
         * Read from GarsavanSdk.ads on first access, then cached for the life of the process.
         */
        @JvmStatic
        val max: GarsavanApplovinFunctions by lazy {
            GarsavanSdk.ads.max
        }
    }

    // Tech & Privacy

    @JvmStatic
    fun setHasUserConsent(isConsent: Boolean) {
        // The consent flag is handed over together with the current activity.
        GarsavanAds.privacySettings.setHasUserConsent(isConsent, activity)
    }

    @JvmStatic
    fun setDoNotSell(isDoNotSell: Boolean) {
        GarsavanAds.privacySettings.setDoNotSell(isDoNotSell, activity)
    }
}

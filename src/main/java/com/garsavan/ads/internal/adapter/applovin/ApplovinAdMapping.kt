/*
 * Turns AppLovin's MaxAd callbacks into ShowEvents on the show flow of the interstitial or
 * rewarded wrapper that loaded the ad. Each event carries the MaxAd mapped under the wrapper's
 * adLoadId, with the wrapper's requestId in the networkLoadId slot. That ties every show event
 * back to the load that produced it.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.garsavan.ads.GarsavanAdData
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.ShowEvent

/**
 * The ad as AppLovin reported it, under the ids of the load that got it.
 */
internal fun MaxAd.toGarsavanAdInternal(adLoadId: String, networkLoadId: String): GarsavanAdInternal =
    GarsavanAdData(networkLoadId, adLoadId, adUnitId, format.label, networkName, placement, creativeId, revenue, requestLatencyMillis)

/**
 * Any other ApplovinAd kind throws IllegalStateException, so only full-screen ads may go through
 * these notify functions.
 */
private val ApplovinAd.showFlow
    get() = when (this) {
        is ApplovinInterstitialAd -> showFlow
        is ApplovinRewardedAd -> showFlow
        else -> error("No show flow for $this")
    }

private fun ApplovinAd.shown(maxAd: MaxAd) = maxAd.toGarsavanAdInternal(adLoadId, requestId)

internal suspend fun notifyAdDisplayed(ad: ApplovinAd, maxAd: MaxAd) = ad.showFlow.emit(ShowEvent.Success(ad.shown(maxAd)))

internal suspend fun notifyAdDisplayFailed(ad: ApplovinAd, maxAd: MaxAd, error: MaxError) =
    ad.showFlow.emit(ShowEvent.Failed(ad.shown(maxAd), error.message))

internal suspend fun notifyAdClicked(ad: ApplovinAd, maxAd: MaxAd) = ad.showFlow.emit(ShowEvent.Clicked(ad.shown(maxAd)))

internal suspend fun notifyAdRevenuePaid(ad: ApplovinAd, maxAd: MaxAd) = ad.showFlow.emit(ShowEvent.Revenue(ad.shown(maxAd)))

internal suspend fun notifyUserRewarded(ad: ApplovinAd, maxAd: MaxAd) = ad.showFlow.emit(ShowEvent.UserRewarded(ad.shown(maxAd)))

/**
 * An interstitial shown in place of a rewarded ad rewards the user when it is closed.
 */
internal suspend fun notifyAdHidden(ad: ApplovinAd, maxAd: MaxAd) {
    // The reward is emitted before Hidden, because the show collector cancels itself on Hidden and
    // would miss a later event.
    if (ad is ApplovinInterstitialAd && ad.isRewardOnAdHidden) notifyUserRewarded(ad, maxAd)
    ad.showFlow.emit(ShowEvent.Hidden(ad.shown(maxAd)))
}

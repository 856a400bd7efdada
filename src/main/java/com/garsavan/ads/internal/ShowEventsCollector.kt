package com.garsavan.ads.internal

import android.os.Handler
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.toGarsavanAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Tracks each show event and posts it to the callback. A show ends with Hidden or Failed; the
 * collecting coroutine then ends too, so a later show of the same ad does not reach this callback.
 */
internal fun handleShowEventsCollector(
    scope: CoroutineScope,
    handler: Handler,
    garsavanAdsImpl: GarsavanAdsImpl,
    adFormatType: GarsavanAdFormatType,
    callback: GarsavanAdsShowCallback,
    isHoldout: Boolean,
): FlowCollector<ShowEvent> = FlowCollector { event ->
    val ad = event.garsavanAd.toGarsavanAd()
    when (event) {
        is ShowEvent.Success -> handler.post { callback.onAdDisplayed(ad) }
        is ShowEvent.Clicked -> {
            garsavanAdsImpl.onAdClicked(event.garsavanAd, isHoldout)
            handler.post { callback.onAdClicked(ad) }
        }
        is ShowEvent.Revenue -> {
            garsavanAdsImpl.onAdRevenue(event, adFormatType, isHoldout)
            handler.post { callback.onAdRevenuePaid(ad) }
        }
        // An interstitial that rewards on hidden stands in for a rewarded ad; only a rewarded placement gets the reward.
        is ShowEvent.UserRewarded -> if (adFormatType == GarsavanAdFormatType.REWARD) handler.post { callback.onUserRewarded(ad) }
        is ShowEvent.Hidden -> {
            garsavanAdsImpl.onAdHidden(event.garsavanAd, isHoldout)
            handler.post { callback.onAdHidden(ad) }
        }
        is ShowEvent.Failed -> {
            garsavanAdsImpl.onAdShowFailed(event, event.garsavanAd, adFormatType, isHoldout)
            handler.post { callback.onAdShowFailed(ad, GarsavanAdError(event.error, ad.adUnitId.ifEmpty { null })) }
        }
    }
    if (event is ShowEvent.Hidden || event is ShowEvent.Failed) {
        currentCoroutineContext().cancel()
    }
}

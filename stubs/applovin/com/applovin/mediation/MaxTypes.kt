// Stand-in for the AppLovin MAX SDK (an ad service, not served): the ad, error, reward, format and listener types
// of com.applovin.mediation.
package com.applovin.mediation

import android.content.Context
import com.applovin.sdk.AppLovinSdkUtils

/**
 * MaxAd and MaxError are classes with public constructors here, so tests can build them; in the
 * AppLovin SDK both are interfaces the SDK implements itself.
 */
class MaxAd(
    val adUnitId: String,
    val format: MaxAdFormat,
    val networkName: String,
    val revenue: Double,
    val placement: String?,
    val creativeId: String?,
    val requestLatencyMillis: Long,
) {
    override fun toString() = "MaxAd(adUnitId=$adUnitId, format=${format.label}, network=$networkName, revenue=$revenue)"
}

class MaxError(val code: Int, val message: String, val requestLatencyMillis: Long)

class MaxReward(val label: String, val amount: Int)

class MaxAdFormat private constructor(val label: String, val size: AppLovinSdkUtils.Size) {
    /**
     * The banner height for a view [widthDp] wide: taller on wider screens, within the standard 50 to 90 dp.
     */
    fun getAdaptiveSize(widthDp: Int, context: Context): AppLovinSdkUtils.Size =
        AppLovinSdkUtils.Size(widthDp, if (this == BANNER) (widthDp * 50 / 320).coerceIn(50, 90) else size.height)

    companion object {
        @JvmField val BANNER = MaxAdFormat("BANNER", AppLovinSdkUtils.Size(320, 50))
        @JvmField val MREC = MaxAdFormat("MREC", AppLovinSdkUtils.Size(300, 250))
        @JvmField val INTERSTITIAL = MaxAdFormat("INTER", AppLovinSdkUtils.Size(-1, -1))
        @JvmField val REWARDED = MaxAdFormat("REWARDED", AppLovinSdkUtils.Size(-1, -1))
    }
}

class MaxAdViewConfiguration private constructor(val adaptiveType: AdaptiveType) {
    enum class AdaptiveType { ANCHORED, NONE }

    class Builder {
        private var adaptiveType = AdaptiveType.NONE
        fun setAdaptiveType(type: AdaptiveType) = apply { adaptiveType = type }
        fun build() = MaxAdViewConfiguration(adaptiveType)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

interface MaxAdListener {
    fun onAdLoaded(maxAd: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayed(maxAd: MaxAd)
    fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError)
    fun onAdClicked(maxAd: MaxAd)
    fun onAdHidden(maxAd: MaxAd)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

interface MaxAdViewAdListener : MaxAdListener {
    fun onAdExpanded(ad: MaxAd)
    fun onAdCollapsed(ad: MaxAd)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(maxAd: MaxAd)
}

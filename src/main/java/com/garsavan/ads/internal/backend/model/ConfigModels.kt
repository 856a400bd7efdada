package com.garsavan.ads.internal.backend.model

import com.garsavan.internal.backend.model.DeviceInfo
import kotlinx.serialization.Serializable

/**
 * Asks the backend for the user's group (requestId "init") or for the ad units of one format.
 */
@Serializable
public data class ConfigRequest(val userId: String, val deviceInfo: DeviceInfo, val ads: Ads)

@Serializable
public data class Ads(val applovin: ApplovinAd)

@Serializable
public data class ApplovinAd(val adFormat: String, val countryCode: String, val platform: String, val requestId: String)

@Serializable
public data class ConfigResponse(val adUnitsResponse: AdUnitsResponse)

@Serializable
public data class AdUnitsResponse(
    val adUnits: List<AdUnit>,
    val inHoldout: Boolean,
    val dynamicKeyName: String?,
    val isParallelLoading: Boolean = true,
    val lowCpmShowPercentage: Float? = null,
)

@Serializable
public data class AdUnit(val adUnitId: String, val timeoutSecs: Long, val bidFloor: Double?, val dynamicBidFloor: Double?)

@Serializable
public data class AdsConfigurationRequest(val userId: String, val deviceInfo: DeviceInfo)

@Serializable
public data class AdsConfigurationResponse(val adsConfiguration: AdsConfiguration? = null)

@Serializable
public data class AdsConfiguration(val featureFlags: FeatureFlags? = null, val adFormats: AdFormats)

@Serializable
public data class FeatureFlags(val rewardedInterstitialFallbackEnabled: Boolean)

/**
 * The show rules per full-screen format; a missing format is never shown.
 */
@Serializable
public data class AdFormats(val rewarded: AdFormatRules? = null, val interstitial: AdFormatRules? = null)

/**
 * @property [firstShowDelay] Seconds after start before the first show.
 * @property [limits] At most [AdLimit.limit] shows in [AdLimit.amount] [AdLimit.unit]s each.
 */
@Serializable
public data class AdFormatRules(val enabled: Boolean, val firstShowDelay: Long, val limits: List<AdLimit>)

@Serializable
public data class AdLimit(val amount: Int? = null, val limit: Int? = null, val unit: TimeUnit)

@Serializable
public enum class TimeUnit {
    SECOND,
    MINUTE,
    HOUR,
}

package com.garsavan.ads.internal.model

/**
 * An ad unit as the AppLovin adapter loads it.
 *
 * @property [requestLevelBidFloor] The local extra parameter (key to floor) sent with each load, if any.
 */
public data class ApplovinAdUnit(
    val adUnitId: String,
    val timeoutSecs: Long,
    val requestLevelBidFloor: Pair<String, Double>?,
    val bidFloor: Double,
    val lowCpmShowPercentage: Float,
)

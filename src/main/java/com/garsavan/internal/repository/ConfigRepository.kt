package com.garsavan.internal.repository

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.backend.model.AdFormats
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.internal.initialization.InitializationResponse

/**
 * A repository interface for fetching ad unit ids and configuration from the Garsavan backend.
 */
interface ConfigRepository {
    /**
     * Fetch the AdUnitIds for the given ad format type.
     * Returns a failure Result if the server response contains no AdUnitId.
     */
    suspend fun fetchAdUnitIds(
        adFormatType: GarsavanAdFormatType,
        requestId: String
    ): Result<List<ApplovinAdUnit>>

    /**
     * Initializes Garsavan and returns the resulting InitializationResponse.
     */
    suspend fun initializeGarsavan(): Result<InitializationResponse>

    /**
     * Holds the cached/recently fetched InitializationResponse globally.
     */
    val initializationResponse: InitializationResponse?

    /**
     * Returns the cached ad formats configuration.
     */
    val adFormats: AdFormats?

    /**
     * Toggles Rewarded Interstitial fallback behavior.
     */
    var isRewardedInterstitialFallbackEnabled: Boolean

    /**
     * Returns the low CPM show percentage for the given ad format type.
     * @param adFormatType The ad format type
     * @return The low_cpm_show_percentage value, or 0.0f if not set
     */
    fun getLowCpmShowPercentage(adFormatType: GarsavanAdFormatType): Float
}

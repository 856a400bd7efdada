package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.model.ApplovinAdUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

internal interface FullscreenAdapter {

    /**
     * Load a single ad with multiple fallback ad units.
     */
    suspend fun loadAdParallel(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        isHoldout: Boolean,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit
    ): Result<GarsavanAdInternal>

    /**
     * Load a single ad with multiple fallback ad units, one after another.
     */
    suspend fun loadAdSequential(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        createAdInstances: (List<ApplovinAdUnit>, GarsavanAdFormatType, GarsavanAdFormatType, String) -> List<ApplovinAd>?,
        startLoadingAd: suspend (GarsavanAdFormatType, GarsavanAdFormatType, ApplovinAd, Boolean, String, (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit) -> ApplovinAd?
    ): Result<List<GarsavanAdInternal>>

    /**
     * This matches the createAdInstances parameter of loadAdSequential, so it can be passed as a
     * function reference.
     */
    fun createAdInstances(
        adUnits: List<ApplovinAdUnit>,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        loadingStrategy: String
    ): List<ApplovinAd>?

    /**
     * Show a ready single/multiple fallback ads
     * @param adFormatType ad format type
     * @param activity Activity where the ad should be shown
     * @param adUnitId the ad unit id
     * @param placementId ID of a specific placement to show the ad for. You may set this parameter to null to use the default placement.
     * @param customData will be associated with the showing ad and forwarded in events that will notify about the showing.
     */
    fun showAd(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?
    ): Flow<ShowEvent>

    fun isAdReady(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String?
    ): Boolean

    /**
     * Configure AppLovin auto-retry behavior for the given ad unit ids.
     */
    fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>)

    /**
     * This signature matches the startLoadingAd parameter of loadAdSequential, so an
     * implementation can pass its own method there.
     */
    suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: ApplovinAd,
        isHoldout: Boolean,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit
    ): ApplovinAd?

    companion object {
        /**
         * There is one shared instance, so its stack trace points at companion initialisation, not
         * at the failure site. Every failure returns the same object.
         */
        val noAdAvailableException: Exception = Exception("No ad available")

        /**
         * This flow has no replay or buffer. Emit waits for current subscribers, a value emitted
         * with no subscribers is dropped, and new subscribers do not see the last value.
         */
        val isAdShowingFlow: MutableSharedFlow<Boolean> = MutableSharedFlow()
    }
}

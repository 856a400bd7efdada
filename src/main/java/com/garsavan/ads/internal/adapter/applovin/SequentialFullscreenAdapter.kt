/*
 * Declares one suspending entry point for loading through fallback ad units. Instance creation and
 * the per-unit load step are supplied as function parameters, so an implementation builds
 * ApplovinAd objects from the units and drives each load through those callbacks.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.ApplovinAdUnit

/**
 * The result wraps a list of GarsavanAdInternal rather than a single ad.
 */
internal interface SequentialFullscreenAdapter {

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
}

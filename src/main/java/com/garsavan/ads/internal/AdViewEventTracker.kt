/*
 * Sends banner and MREC events to the EventRepository, each in its own coroutine launched on the
 * given scope. Callers therefore return at once, and the events may reach the repository in any
 * order. Every event carries the single requestId given at construction rather than the ad's own
 * one, together with the ad's adLoadId. isHoldout and isInitSuccess are functions called inside
 * each coroutine, so an event carries the flags as they stand when it is sent.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.repository.trackAdClicked
import com.garsavan.ads.internal.repository.trackAdRevenue
import com.garsavan.ads.internal.repository.trackAdShowFailed
import com.garsavan.ads.internal.repository.trackSequentialCall
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tracks the events of a banner or MREC view under the session request id.
 */
internal class AdViewEventTracker(
    private val eventRepository: EventRepository,
    private val scope: CoroutineScope,
    private val requestId: String,
    private val isInitSuccess: () -> Boolean?,
    private val isHoldout: () -> Boolean,
    private val adFormat: GarsavanAdFormatType,
) {
    fun trackRevenue(ad: GarsavanAdInternal) = scope.launch {
        eventRepository.trackAdRevenue(
            requestId, ad.adLoadId, ad.placementTag, ad.adUnitId, adFormat.name, ad.networkName,
            ad.revenue, ad.creativeId, isHoldout(), isInitSuccess(), adFormat.name
        )
    }

    /**
     * A load success goes out as a sequential call with success true and no error, and takes its
     * latency from the ad.
     */
    fun trackLoadSuccess(ad: GarsavanAdInternal) = scope.launch {
        eventRepository.trackSequentialCall(
            requestId, ad.adLoadId, ad.placementTag, adFormat.name, ad.networkName, ad.adUnitId, true, null,
            ad.revenue, ad.creativeId, isHoldout(), isInitSuccess(), ad.latency, adFormat.name
        )
    }

    fun trackClicked(ad: GarsavanAdInternal) = scope.launch {
        eventRepository.trackAdClicked(
            requestId, ad.adLoadId, ad.placementTag, ad.adUnitId, adFormat.name, ad.networkName,
            ad.creativeId, isHoldout(), isInitSuccess()
        )
    }

    /**
     * A failed load has no ad, so placement, network, revenue, creative id and latency go out as
     * null, with success false.
     */
    fun trackLoadFailed(adUnitId: String, adLoadId: String, errorMessage: String) = scope.launch {
        eventRepository.trackSequentialCall(
            requestId, adLoadId, null, adFormat.name, null, adUnitId, false, errorMessage,
            null, null, isHoldout(), isInitSuccess(), null, adFormat.name
        )
    }

    fun trackDisplayFailed(ad: GarsavanAdInternal, errorMessage: String) = scope.launch {
        eventRepository.trackAdShowFailed(
            requestId, ad.adLoadId, adFormat.name, ad.networkName, ad.creativeId, isHoldout(), isInitSuccess(),
            errorMessage, ad.adUnitId
        )
    }
}

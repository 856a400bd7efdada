/*
 * Extension functions on EventRepository that turn ad lifecycle outcomes (hidden, clicked, show
 * failure, revenue, bid-floor call) into queued events. Each full tracker builds one event with
 * createEvent, using a fixed event_type string and copying its arguments onto snake_case fields.
 * It then passes that event to queueEvent and returns that call's Result<Boolean> unchanged. The
 * two DueToInitializationError helpers forward to a full tracker with every request, load, source
 * and creative id set to null, and they drop the returned Result. No state is kept here, so the
 * functions can be called in any order.
 */
package com.garsavan.ads.internal.repository

import com.garsavan.internal.repository.EventRepository

suspend fun EventRepository.trackAdHidden(
        requestId: String?,
        adLoadId: String?,
        placementTag: String?,
        cpmFloorAdUnitId: String?,
        adFormat: String?,
        source: String?,
        creativeId: String?,
        isHoldout: Boolean,
        isInitSuccess: Boolean?
): Result<Boolean> {
    // The caller's source is stored as ad_unit_id and placementTag as placement_id. No fields
    // beyond those named here are supplied by this call.
    val event = createEvent(
            event_type = "adHidden",
            request_id = requestId,
            ad_load_id = adLoadId,
            placement_id = placementTag,
            cpm_floor_adunit_id = cpmFloorAdUnitId,
            ad_format = adFormat,
            ad_unit_id = source,
            creative_id = creativeId,
            is_holdout = isHoldout,
            is_init_success = isInitSuccess
    )
    return queueEvent(event)
}

/**
 * Only the format, error text and the holdout and init flags are forwarded. Every id is passed as
 * null, so the resulting event ties to no specific request or ad load.
 */
suspend fun EventRepository.trackAdShowFailedDueToInitializationError(
        adFormat: String?,
        errorMsg: String?,
        isInitSuccess: Boolean?,
        isHoldout: Boolean
) {
    trackAdShowFailed(
            requestId = null,
            adLoadId = null,
            adFormat = adFormat,
            source = null,
            creativeId = null,
            isHoldout = isHoldout,
            isInitSuccess = isInitSuccess,
            errorMsg = errorMsg,
            cpmFloorAdUnitId = null
    )
}

suspend fun EventRepository.trackAdShowFailed(
        requestId: String?,
        adLoadId: String?,
        adFormat: String?,
        source: String?,
        creativeId: String?,
        isHoldout: Boolean,
        isInitSuccess: Boolean?,
        errorMsg: String?,
        cpmFloorAdUnitId: String?,
): Result<Boolean> {
    // The error text is stored in unfilled_reason, the same field the bid-floor event uses for its
    // reason. Unlike the hidden and click events, no placement_id is passed here.
    val event = createEvent(
            event_type = "adShowFailed",
            request_id = requestId,
            ad_load_id = adLoadId,
            ad_format = adFormat,
            ad_unit_id = source,
            creative_id = creativeId,
            is_holdout = isHoldout,
            is_init_success = isInitSuccess,
            unfilled_reason = errorMsg,
            cpm_floor_adunit_id = cpmFloorAdUnitId
    )
    return queueEvent(event)

}

suspend fun EventRepository.trackAdClicked(
    requestId: String?,
    adLoadId: String?,
    placementTag: String?,
    cpmFloorAdUnitId: String?,
    adFormat: String?,
    source: String?,
    creativeId: String?,
    isHoldout: Boolean,
    isInitSuccess: Boolean?,
): Result<Boolean> {
    // Sets the same fields as the hidden event and differs from it only in its event_type.
    val event = createEvent(
            event_type = "adClicked",
            request_id = requestId,
            ad_load_id = adLoadId,
            placement_id = placementTag,
            cpm_floor_adunit_id= cpmFloorAdUnitId,
            ad_format = adFormat,
            ad_unit_id = source,
            creative_id = creativeId,
            is_holdout = isHoldout,
            is_init_success = isInitSuccess
    )
    return queueEvent(event)
}

suspend fun EventRepository.trackAdRevenue(
    requestId: String?,
    adLoadId: String?,
    placementTag: String?,
    cpmFloorAdUnitId: String?,
    adFormat: String?,
    source: String?,
    totalAmount: Double?,
    creativeId: String?,
    isHoldout: Boolean,
    isInitSuccess: Boolean?,
    placementFormat: String?
): Result<Boolean> {
    // totalAmount becomes aggregated_amount. placementFormat is stored apart from ad_format, so
    // the two values may differ.
    val event = createEvent(
        event_type = "estimatedAdRevenue",
        request_id = requestId,
        ad_load_id = adLoadId,
        placement_id = placementTag,
        cpm_floor_adunit_id = cpmFloorAdUnitId,
        ad_format = adFormat,
        ad_unit_id = source,
        aggregated_amount = totalAmount,
        creative_id = creativeId,
        is_holdout = isHoldout,
        is_init_success = isInitSuccess,
        placement_format = placementFormat
    )
    return queueEvent(event)
}

suspend fun EventRepository.trackSequentialCallDueToInitializationError(
    adFormat: String?,
    errorMsg: String?,
    isInitSuccess: Boolean?,
    isHoldout: Boolean
) {
    // isFilled is forced to false and placementFormat reuses adFormat. For example, an adFormat of
    // "BANNER" sets both ad_format and placement_format to "BANNER", while the bid, latency and
    // ids stay null.
    trackSequentialCall(
        requestId = null,
        adLoadId = null,
        placementTag = null,
        adFormat = adFormat,
        adSource = null,
        cpmFloorAdUnitId = null,
        isFilled = false,
        unfilledReason = errorMsg,
        winningBidValue = null,
        creativeId = null,
        isHoldout = isHoldout,
        isInitSuccess = isInitSuccess,
        latencyMillis = null,
        placementFormat = adFormat
    )
}

suspend fun EventRepository.trackSequentialCall(
    requestId: String?,
    adLoadId: String?,
    placementTag: String?,
    adFormat: String?,
    adSource: String?,
    cpmFloorAdUnitId: String?,
    isFilled: Boolean,
    unfilledReason: String?,
    winningBidValue: Double?,
    creativeId: String?,
    isHoldout: Boolean,
    isInitSuccess: Boolean?,
    latencyMillis: Long?,
    placementFormat: String?
): Result<Boolean> {
    // Records one bid-floor request. isFilled and unfilledReason give the outcome, winningBidValue
    // becomes winning_bid_amt, and latencyMillis is stored as latency_millis. All of these may be
    // null except isFilled.
    val event = createEvent(
        event_type = "applovinBidFloor",
        request_id = requestId,
        ad_load_id = adLoadId,
        placement_id = placementTag,
        cpm_floor_adunit_id = cpmFloorAdUnitId,
        ad_format = adFormat,
        ad_unit_id = adSource,
        is_filled = isFilled,
        unfilled_reason = unfilledReason,
        winning_bid_amt = winningBidValue,
        creative_id = creativeId,
        is_holdout = isHoldout,
        is_init_success = isInitSuccess,
        latency_millis = latencyMillis,
        placement_format = placementFormat,
    )
    return queueEvent(event)
}

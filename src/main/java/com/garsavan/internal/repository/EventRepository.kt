/*
 * Builds analytics events and queues them through EventsApiClient. createEvent stamps each event
 * with the constructor's app id, user id and SDK version, a fresh random UUID, the time from
 * timeProvider, currency "USD" and platform "android", and passes caller strings through truncate.
 * The track methods are shortcuts that call createEvent and then queueEvent.
 */
package com.garsavan.internal.repository

import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.model.Event
import com.garsavan.internal.service.TimeProvider
import java.util.UUID

private const val MAX_STRING_LENGTH = 200

/**
 * Repository for recording analytics events
 */
class EventRepository(
    private val eventsApiClient: EventsApiClient,
    private val appId: String,
    private val timeProvider: TimeProvider,
    private val userId: String,
    private val version: String
) {

    /**
     * Only the event type is set, so every other optional field stays null. The Result comes
     * straight from the client's queueEvent.
     */
    suspend fun trackSdkInitializeAttempt(): Result<Boolean> =
        createEvent(
            "sdkInitializeAttempt",
        ).let { queueEvent(it) }

    /**
     * Marks the init as failed. The message may be null, and a long one is cut by truncate.
     */
    suspend fun trackSdkInitializeFailed(message: String?): Result<Boolean> =
        createEvent(
            event_type = "sdkInitializeFailed",
            is_init_success = false,
            message = message,
        ).let { queueEvent(it) }

    /**
     * Parameters default to null, and nulls stay null in the event. Caller strings other than
     * event_type are truncated, while booleans and numbers pass unchanged.
     */
    fun createEvent(
        event_type: String,
        request_id: String? = null,
        ad_load_id: String? = null,
        placement_id: String? = null,
        sessionId: String? = null,
        cpm_floor_adunit_id: String? = null,
        ad_format: String? = null,
        ad_unit_id: String? = null,
        is_filled: Boolean? = null,
        unfilled_reason: String? = null,
        winning_bid_amt: Double? = null,
        aggregated_amount: Double? = null,
        customPayload: String? = null,
        creative_id: String? = null,
        is_holdout: Boolean? = null,
        is_init_success: Boolean? = null,
        latency_millis: Long? = null,
        message: String? = null,
        isAdReady: Boolean? = null,
        placement_format: String? = null,
    ): Event {
        // eventTime is read when the event is built, not when it is queued.
        return Event(
            eventType = event_type,
            eventId = UUID.randomUUID().toString(),
            appId = appId,

            garsavanUnitySdk = version,

            customPayload = customPayload?.truncate(),
            requestId = request_id?.truncate(),
            adLoadId = ad_load_id?.truncate(),
            placementTag = placement_id?.truncate(),
            sessionId = sessionId?.truncate(),
            cpmFloorAdUnitId = cpm_floor_adunit_id?.truncate(),
            adFormat = ad_format?.truncate(),
            adSource = ad_unit_id?.truncate(),
            isFilled = is_filled,
            unfilledReason = unfilled_reason?.truncate(),
            winningBidValue = winning_bid_amt,
            eventTime = timeProvider.currentTimeMillis(),
            userId = userId,

            totalAmount = aggregated_amount,
            currencyCode = "USD",

            creativeId = creative_id?.truncate(),
            isHoldout = is_holdout,

            isInitSuccess = is_init_success,
            latencyMillis = latency_millis,
            message = message?.truncate(),
            isAdReady = isAdReady,
            placementFormat = placement_format?.truncate(),
            platform = "android",
        )
    }

    /**
     * Returns the client's result unchanged, and the track methods declare it as Result<Boolean>.
     */
    suspend fun queueEvent(event: Event) = eventsApiClient.queueEvent(event)

    private fun String.truncate(maxLength: Int = MAX_STRING_LENGTH): String {
        // The check is strict: a 200-character string is kept whole, while a 250-character one
        // becomes its first 200 characters plus the 14-character marker, 214 in total.
        return if (this.length > maxLength) {
            this.take(maxLength) + "...[truncated]"
        } else {
            this
        }
    }
}

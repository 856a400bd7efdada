package com.garsavan.internal.repository

import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.model.Event
import com.garsavan.internal.service.TimeProvider
import java.util.UUID

/**
 * Free-text event fields longer than this keep their first 200 characters plus a 14-character
 * marker, so a sent value is at most 214 characters.
 */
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

    suspend fun trackSdkInitializeAttempt(): Result<Boolean> =
        createEvent(
            "sdkInitializeAttempt",
        ).let { queueEvent(it) }

    /**
     * A null message stays null; truncation only applies to a non-null one.
     */
    suspend fun trackSdkInitializeFailed(message: String?): Result<Boolean> =
        createEvent(
            eventType = "sdkInitializeFailed",
            isInitSuccess = false,
            message = message,
        ).let { queueEvent(it) }

    fun createEvent(
        eventType: String,
        requestId: String? = null,
        adLoadId: String? = null,
        placementTag: String? = null,
        sessionId: String? = null,
        cpmFloorAdUnitId: String? = null,
        adFormat: String? = null,
        adSource: String? = null,
        isFilled: Boolean? = null,
        unfilledReason: String? = null,
        winningBidValue: Double? = null,
        totalAmount: Double? = null,
        customPayload: String? = null,
        creativeId: String? = null,
        isHoldout: Boolean? = null,
        isInitSuccess: Boolean? = null,
        latencyMillis: Long? = null,
        message: String? = null,
        isAdReady: Boolean? = null,
        placementFormat: String? = null,
    ): Event {
        // Every call makes a new random eventId, so building twice for one occurrence yields two
        // distinct events. appId, userId and version are sent untruncated, and currency and
        // sdkPlatform are always fixed.
        return Event(
            type = eventType,
            eventId = UUID.randomUUID().toString(),
            appId = appId,

            version = version,

            customPayload = customPayload?.truncate(),
            requestId = requestId?.truncate(),
            adRequestId = adLoadId?.truncate(),
            placementTag = placementTag?.truncate(),
            sessionId = sessionId?.truncate(),
            cpmFloorAdUnitId = cpmFloorAdUnitId?.truncate(),
            adFormat = adFormat?.truncate(),
            adSource = adSource?.truncate(),
            isFilled = isFilled,
            unfilledReason = unfilledReason?.truncate(),
            winningBidValue = winningBidValue,
            timestamp = timeProvider.currentTimeMillis(),
            userId = userId,

            totalAmount = totalAmount,
            currency = "USD",

            creativeId = creativeId?.truncate(),
            isHoldout = isHoldout,

            isInitSuccess = isInitSuccess,
            latencyMillis = latencyMillis,
            message = message?.truncate(),
            isAdReady = isAdReady,
            placementFormat = placementFormat?.truncate(),
            sdkPlatform = "android",
        )
    }

    suspend fun queueEvent(event: Event) = eventsApiClient.queueEvent(event)

    /**
     * Example: a 250-character string becomes its first 200 characters plus "...[truncated]". A
     * string of exactly 200 is returned unchanged.
     */
    private fun String.truncate(maxLength: Int = MAX_STRING_LENGTH): String {
        return if (this.length > maxLength) {
            this.take(maxLength) + "...[truncated]"
        } else {
            this
        }
    }
}

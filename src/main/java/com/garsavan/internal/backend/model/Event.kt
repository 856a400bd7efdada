package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Properties with no default (eventType, eventId, appId, garsavanUnitySdk, eventTime, userId,
 * placementFormat, platform) must be passed at every construction. Under default
 * kotlinx.serialization settings they are also required keys when decoding. placementFormat is
 * nullable but still has no default, so callers must pass null explicitly.
 */
@Serializable
data class Event (
    /**
     * Business flag that describes what kind of information the payload contains.
     */
    val eventType: String,
    /**
     * Unique identifier of the event.
     */
    val eventId: String,
    /**
     * This ID identifies the application that initiates the request.
     */
    val appId: String,
    /**
     * Garsavan Unity SDK version
     */
    val garsavanUnitySdk: String,
    /**
     * JSON string containing the custom payload key value pairs
     */
    val customPayload: String? = null,
    /**
     * The ID of an ad request.
     */
    val requestId: String? = null,
    /**
     * AdLoadId uniquely identifies a loadAd operation.
     */
    val adLoadId: String? = null,
    /**
     * The logical placement tag
     */
    val placementTag: String? =null,
    /**
     * The session ID.
     */
    val sessionId: String? = null,
    /**
     * The ad unit ID used for the CPM floor.
     */
    val cpmFloorAdUnitId: String? = null,
    /**
     * The ad format of the placement.
     */
    val adFormat: String? = null,
    /**
     * The ad unit source of the winning bid.
     */
    val adSource: String? = null,
    /**
     * Reports whether the ad request was filled.
     */
    val isFilled: Boolean? = null,
    /**
     * Indicates the reason why an ad request was not filled.
     */
    val unfilledReason: String? = null,
    /**
     * A number representing the winning bid price.
     */
    val winningBidValue: Double? = null,
    /**
     * Epoch timestamp in milliseconds of the event time.
     */
    val eventTime: Long,
    /**
     * Identifier of the current user.
     */
    val userId: String,
    /**
     * The total amount of user spend.
     */
    val totalAmount: Double? = null,
    /**
     * The currency code of the total amount
     */
    val currencyCode: String? = null,
    /**
     * A uniquely defined identifier for the creative in the response.
     */
    val creativeId: String? = null,
    /**
     * This field specifies if the user is in a holdout group.
     */
    val isHoldout: Boolean? = null,
    /**
     * This field specifies if the SDK initialization was successful.
     */
    val isInitSuccess: Boolean? = null,
    /**
     * The latency, specified in milliseconds.
     */
    val latencyMillis: Long? = null,
    /**
     * The message describing the event.
     */
    val message: String? = null,
    /**
     * This field specifies if the ad is ready for the current placement.
     */
    val isAdReady: Boolean? = null,
    /**
     * Placement format
     */
    val placementFormat: String?,
    val platform: String
) {

    /**
     * Replaces the generated data-class toString, but equals, hashCode and copy stay generated.
     * Each property is listed by hand, so a new constructor property will not appear here until it
     * is added.
     */
    override fun toString(): String {
        // trimMargin drops the blank first and last lines and everything up to each "|". Text
        // after the bar is kept, so the output starts with "    {" and nulls print as "null".
        return """
        |    {
        |      eventType: ${eventType},
        |      eventId: ${eventId},
        |      appId: ${appId},
        |      garsavanUnitySdk: ${garsavanUnitySdk},
        |      customPayload: ${customPayload},
        |      requestId: ${requestId},
        |      adLoadId: ${adLoadId},
        |      placementTag: ${placementTag},
        |      sessionId: ${sessionId},
        |      cpmFloorAdUnitId: ${cpmFloorAdUnitId},
        |      adFormat: ${adFormat},
        |      adSource: ${adSource},
        |      isFilled: ${isFilled},
        |      unfilledReason: ${unfilledReason},
        |      winningBidValue: ${winningBidValue},
        |      eventTime: ${eventTime},
        |      userId: ${userId},
        |      totalAmount: ${totalAmount},
        |      currencyCode: ${currencyCode},
        |      creativeId: ${creativeId},
        |      isHoldout: ${isHoldout},
        |      isInitSuccess: ${isInitSuccess},
        |      latencyMillis: ${latencyMillis},
        |      message: ${message},
        |      isAdReady: ${isAdReady},
        |      placementFormat: ${placementFormat},
        |      platform: ${platform}
        |    }
        """.trimMargin()
    }
}

package com.garsavan.ads

/**
 * An ad as the SDK reports it to its callbacks.
 */
public interface GarsavanAd {
    public val adUnitId: String
    public val adFormat: String
    public val networkName: String?
    public val placementTag: String?
    public val creativeId: String?
    public val revenue: Double?
    public val latency: Long?
}

/**
 * An ad with the ids the SDK tracks its events under.
 */
public interface GarsavanAdInternal : GarsavanAd {
    public val requestId: String
    public val adLoadId: String

    public companion object {
        /**
         * Stands for the ad of a show that had no ad to show.
         */
        public fun createEmptyGarsavanAd(): GarsavanAdInternal = GarsavanAdData("", "", "", "", null, null, null, null, null)
    }
}

internal data class GarsavanAdData(
    override val requestId: String,
    override val adLoadId: String,
    override val adUnitId: String,
    override val adFormat: String,
    override val networkName: String?,
    override val placementTag: String?,
    override val creativeId: String?,
    override val revenue: Double?,
    override val latency: Long?,
) : GarsavanAdInternal

/**
 * A copy of the ad as it is now, so a later load of the same instance does not change what a callback got.
 */
public fun GarsavanAdInternal.toGarsavanAd(): GarsavanAd =
    GarsavanAdData(requestId, adLoadId, adUnitId, adFormat, networkName, placementTag, creativeId, revenue, latency)

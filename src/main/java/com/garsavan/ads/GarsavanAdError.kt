package com.garsavan.ads

/**
 * @property [message] What went wrong.
 * @property [adUnitId] The ad unit the error belongs to, when one is known.
 */
public data class GarsavanAdError(
    public val message: String,
    public val adUnitId: String?,
)

package com.garsavan

/**
 * Data class representing the response received after initializing the Garsavan SDK.
 *
 * @property [smartFloors] An instance of [GarsavanSmartFloors] containing the user group to which the user belongs and whether initialization succeeded.
 */
public data class GarsavanInitResponse(
    public val smartFloors: GarsavanSmartFloors,
)

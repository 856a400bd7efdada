package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAds
import com.garsavan.internal.initialization.InitializationResponse

internal interface GarsavanAdsInternal : GarsavanAds {
    /**
     * Prepares the ad loaders for the initialization result and initializes AppLovin.
     */
    suspend fun initialize(initializationResult: Result<InitializationResponse>, userId: String)
}

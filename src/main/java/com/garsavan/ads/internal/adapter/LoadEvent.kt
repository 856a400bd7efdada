/*
 * A full-screen load ends either in Success, carrying the ad, or in NoFill, carrying the error.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError

/**
 * The outcome of a full-screen load.
 */
internal sealed class LoadEvent {
    data class Success(val garsavanAd: GarsavanAd) : LoadEvent()
    data class NoFill(val garsavanAdError: GarsavanAdError) : LoadEvent()
}

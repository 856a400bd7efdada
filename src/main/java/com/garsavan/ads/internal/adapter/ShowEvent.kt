/*
 * The events a full-screen show emits, each carrying the ad with its tracking ids. The show
 * collector stops collecting after Hidden or Failed, so a show's events are read only up to one of
 * those two.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdInternal

/**
 * What happens to a full-screen ad while it is shown.
 */
internal sealed class ShowEvent {
    abstract val garsavanAd: GarsavanAdInternal

    data class Success(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Failed(override val garsavanAd: GarsavanAdInternal, val error: String) : ShowEvent()
    data class Clicked(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Revenue(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class UserRewarded(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Hidden(override val garsavanAd: GarsavanAdInternal) : ShowEvent()
}

/*
 * Gives the initialization-error trackers as references to EventRepository functions. All of them
 * share one suspend signature, so a caller can hold any of them as the same type. The interstitial
 * and rewarded trackers point to the same function, and the format name they are called with tells
 * them apart.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.internal.repository.trackAdShowFailedDueToInitializationError
import com.garsavan.ads.internal.repository.trackSequentialCallDueToInitializationError
import com.garsavan.internal.repository.EventRepository

/**
 * Each tracker takes the ad format name, the error message, the init flag and the holdout flag.
 */
internal fun interstitialSequentialCallTracker(eventRepository: EventRepository): suspend (String, String, Boolean?, Boolean) -> Unit =
    eventRepository::trackSequentialCallDueToInitializationError

internal fun rewardedSequentialCallTracker(eventRepository: EventRepository): suspend (String, String, Boolean?, Boolean) -> Unit =
    eventRepository::trackSequentialCallDueToInitializationError

internal fun adShowFailedTracker(eventRepository: EventRepository): suspend (String, String, Boolean?, Boolean) -> Unit =
    eventRepository::trackAdShowFailedDueToInitializationError

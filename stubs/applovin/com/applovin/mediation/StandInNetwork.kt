// Stand-in for the AppLovin MAX SDK (an ad service, not served): the ad network behind every ad unit. Each unit bids
// a CPM (set in cpmByAdUnit, else defaultCpm); a load fills when the bid reaches the load's request-level floor.
package com.applovin.mediation

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

object StandInNetwork {
    const val NETWORK_NAME = "StandInNetwork"

    /** The CPM in USD that each ad unit bids; the example or a test may set it. */
    val cpmByAdUnit = mutableMapOf<String, Double>()
    var defaultCpm = 1.0

    /** The network that fills each ad unit (a test may set it); NETWORK_NAME otherwise. */
    val networkByAdUnit = mutableMapOf<String, String>()

    internal val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Answers a load on the main looper: an ad with revenue = bid / 1000 when the bid reaches the floor (the numeric
     * local extra parameter of the request), else "No fill".
     */
    internal fun load(adUnitId: String, format: MaxAdFormat, localExtraParameters: Map<String, String>, onAd: (MaxAd) -> Unit, onError: (MaxError) -> Unit) {
        val started = SystemClock.uptimeMillis()
        val floor = localExtraParameters.values.mapNotNull { it.toDoubleOrNull() }.maxOrNull() ?: 0.0
        val cpm = cpmByAdUnit[adUnitId] ?: defaultCpm
        mainHandler.post {
            val latency = SystemClock.uptimeMillis() - started
            if (cpm >= floor) {
                onAd(MaxAd(adUnitId, format, networkByAdUnit[adUnitId] ?: NETWORK_NAME, cpm / 1000, null, "creative-$adUnitId", latency))
            } else {
                onError(MaxError(NO_FILL, "No fill", latency))
            }
        }
    }

    const val NO_FILL = 204
}

/*
 * Declares what an AppLovin-backed ad adds to GarsavanAdInternal: a readiness check, a suspending
 * load that reports success, a show call that streams ShowEvent values, and teardown.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.ShowEvent
import kotlinx.coroutines.flow.SharedFlow
import kotlin.time.Duration

internal interface ApplovinAd : GarsavanAdInternal {
	fun isReady(): Boolean
	fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent>
	suspend fun loadAd(adLoadId: String, requestId: String): Boolean
	fun destroy()
	val loadTimeout: Duration
	val loadErrorMsg: String?
	val showErrorMsg: String?
}

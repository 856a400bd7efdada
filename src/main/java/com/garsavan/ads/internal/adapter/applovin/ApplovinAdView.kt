/*
 * Hosts an AppLovin MAX banner or MREC view inside a GarsavanAdView and forwards its load, click,
 * load-failure and revenue events to the event tracker and to the app's callback. Each public call
 * runs as a coroutine launched on the mainImmediate scope, and that is where the maxAdView field
 * is changed. Every load destroys the previous MAX view and builds a fresh one. Each load also
 * draws a new id that tags every event of that view. SDK callbacks first record the event through
 * eventTracker and then post the app callback through the injected handler.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.content.Context
import android.os.Handler
import androidx.annotation.VisibleForTesting
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.internal.AdViewEventTracker
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ApplovinAdView(
	context: Context,
	private val adUnitId: String,
	private val adFormat: GarsavanAdFormatType,
	private val isAdaptive: Boolean,
	private val eventTracker: AdViewEventTracker,
	private val uniqueIdGenerator: UniqueIdGenerator,
	private val handler: Handler,
	private val applovinAdViewProvider: (String, MaxAdViewConfiguration) -> MaxAdView,
) : GarsavanAdView(context) {
	companion object {
		private const val TAG = "ApplovinAdView"
	}

	private val scope = CoroutineScope(DispatcherProvider().mainImmediate)

	/**
	 * It is written inside the scope and read inside runnables posted to the handler. While it is
	 * null, posted callbacks do nothing, so events that arrive before setListener has run are
	 * dropped.
	 */
	@Volatile
	private var listener: GarsavanAdsAdViewCallback? = null

	/**
	 * The assignment is launched rather than done directly, so a callback posted before this
	 * coroutine runs still sees the previous listener.
	 */
	override fun setListener(callback: GarsavanAdsAdViewCallback) {
		scope.launch {
			listener = callback
		}
	}

	/**
	 * Holds the MAX view currently being hosted. It is null before the first load and after
	 * destroy.
	 */
	@VisibleForTesting
	var maxAdView: MaxAdView? = null

	override fun load() {
		scope.launch {
			// Both adLoadId and networkLoadId receive this id, so a view's load, click, failure
			// and revenue events share one id.
			val adLoadId = uniqueIdGenerator()

			// The previous view is destroyed and detached first; without this step, each reload
			// would stack one more MAX view inside this layout.
			maxAdView?.let { oldAd ->
				oldAd.destroy()
				removeView(oldAd)
				maxAdView = null
			}

			val adView = createMaxAdView(adUnitId).apply {
				// The field is assigned before loadAd, so start, stop and destroy calls queued
				// after this coroutine act on the new view.
				maxAdView = this
				setListener(createAdListener(adLoadId))
				setRevenueListener { ad ->
					val adInternal = ad.toGarsavanAdInternal(
						adLoadId = adLoadId,
						networkLoadId = adLoadId,
					)
					eventTracker.trackRevenue(adInternal)
					// The qualifier is needed because inside apply a bare handler would resolve to
					// the MaxAdView's own View handler, not the injected one.
					this@ApplovinAdView.handler.post {
						listener?.onAdRevenuePaid(adInternal.toGarsavanAd())
					}
				}
			}

			// The view is attached right away, not on load success, so it sits in the layout even
			// when the load fails.
			adView.loadAd()
			addView(adView)
		}
	}

	/**
	 * The listener captures this load's adLoadId, so events from a view keep the id of the load
	 * that created it.
	 */
	private fun createAdListener(adLoadId: String): MaxAdViewAdListener = object : MaxAdViewAdListener {
		override fun onAdLoaded(ad: MaxAd) {
			val adInternal = ad.toGarsavanAdInternal(
				adLoadId = adLoadId,
				networkLoadId = adLoadId,
			)
			eventTracker.trackLoadSuccess(adInternal)
			handler.post {
				listener?.onAdLoadSuccess(adInternal.toGarsavanAd())
			}
		}

		// Display, hide, expand and collapse events are neither tracked nor forwarded.
		override fun onAdDisplayed(ad: MaxAd) { }

		override fun onAdHidden(ad: MaxAd) { }

		override fun onAdClicked(ad: MaxAd) {
			val adInternal = ad.toGarsavanAdInternal(
				adLoadId = adLoadId,
				networkLoadId = adLoadId,
			)
			eventTracker.trackClicked(adInternal)
			handler.post {
				listener?.onAdClicked(adInternal.toGarsavanAd())
			}
		}

		// The adUnitId parameter shadows the field, so the id reported here is the one the SDK
		// supplies. For example, an error message "No fill" becomes "Banner ad load failed: No
		// fill".
		override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
			val errorMessage = "Banner ad load failed: ${error.message}"
			eventTracker.trackLoadFailed(
				adUnitId = adUnitId,
				adLoadId = adLoadId,
				errorMessage = errorMessage
			)
			handler.post {
				listener?.onAdLoadFailed(
					GarsavanAdError(
						message = errorMessage,
						adUnitId = adUnitId
					)
				)
			}
		}

		override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
			val adInternal = ad.toGarsavanAdInternal(
				adLoadId = adLoadId,
				networkLoadId = adLoadId,
			)
			eventTracker.trackDisplayFailed(
				ad = adInternal,
				errorMessage = "Banner ad display failed: ${error.message}"
			)
			// do not call listener?.onAdDisplayFailed
		}

		override fun onAdExpanded(ad: MaxAd) { }
		override fun onAdCollapsed(ad: MaxAd) { }
	}

	/**
	 * BANNER returns early with an adaptive type, which is ANCHORED when isAdaptive is true and
	 * NONE otherwise. MREC takes the default configuration. Any other format throws
	 * IllegalStateException inside the coroutine launched by load.
	 */
	private fun createMaxAdView(adUnitId: String): MaxAdView {
		val adViewConfig = when (adFormat) {
			GarsavanAdFormatType.BANNER -> {
				val bannerConfig = MaxAdViewConfiguration.builder()
					.setAdaptiveType(
						if (isAdaptive) MaxAdViewConfiguration.AdaptiveType.ANCHORED
						else MaxAdViewConfiguration.AdaptiveType.NONE
					).build()

				// This returns straight from the function, so the final return is reached only for
				// MREC.
				return applovinAdViewProvider(adUnitId, bannerConfig)
			}

			GarsavanAdFormatType.MREC -> {
				MaxAdViewConfiguration.builder().build()
			}

			else -> throw IllegalStateException("Unsupported ad format: $adFormat")
		}

		return applovinAdViewProvider(adUnitId, adViewConfig)
	}

	override fun startAutoRefresh() {
		scope.launch {
			// Called before any load or after destroy, the view is null and only a warning is
			// logged.
			maxAdView?.startAutoRefresh()
				?: GarsavanLogger.warn(
					tag = TAG,
					msg = "startAutoRefresh called but maxAdView is null"
				)
		}
	}

	override fun stopAutoRefresh() {
		scope.launch {
			maxAdView?.run {
				// This extra parameter is set on every stop, before stopAutoRefresh is called.
				setExtraParameter("allow_pause_auto_refresh_immediately", "true")
				stopAutoRefresh()
			} ?: GarsavanLogger.warn(
				tag = TAG,
				msg = "stopAutoRefresh called but maxAdView is null"
			)
		}
	}

	override fun destroy() {
		scope.launch {
			maxAdView?.run {
				// The MAX listeners are cleared before destroy so no tracker or app callback fires
				// for this view afterwards. Clearing maxAdView makes later start or stop calls log
				// warnings, and a later load builds a fresh view.
				setListener(null)
				setRevenueListener(null)
				destroy()

				this@ApplovinAdView.removeView(this)
				maxAdView = null
			}
		}
	}
}

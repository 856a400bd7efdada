/*
 * Keeps one format's ad views, banners or MRECs, keyed by ad unit id inside one full-screen
 * FrameLayout overlay that is attached to the activity at construction. createAdView fetches or
 * makes a view, loads it and makes it the overlay's only child. Show, hide, load, the auto-refresh
 * calls and destroy then act on the map entry. A set records ids whose auto-refresh the caller
 * stopped, and createAdView, show and load consult it, so hiding and showing never restart refresh
 * the caller turned off. View changes run on the UI thread, while map and set updates happen on
 * the calling thread.
 */
package com.garsavan.unity_bridge.internal

import android.app.Activity
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdkUtils
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.internal.util.GarsavanLogger
import java.util.Collections

internal class UnityBanners(
    private val activity: Activity,
    private val isMrec: Boolean
) {
    companion object {
        private const val TAG = "UnityBanners"
    }

    /**
     * Both collections are synchronized wrappers because they are written on the caller's thread
     * and read inside UI-thread runnables.
     */
    private val adsMap = Collections.synchronizedMap(mutableMapOf<String, GarsavanAdView>())
    /**
     * Ids stay in this set even when no view exists, so a stopAutoRefresh before createAdView
     * still takes effect once the view is made.
     */
    private val disabledAutoRefreshAdUnitIds = Collections.synchronizedSet(mutableSetOf<String>())
    private val adFormatName = if (isMrec) "MREC" else "BANNER"

    enum class AdViewPosition {
        TopCenter,
        Centered,
        BottomCenter;

        companion object {
            fun fromString(value: String): AdViewPosition {
                return entries.find { it.name == value }
                    ?: throw IllegalStateException("Invalid AdViewPosition: $value")
            }
        }
    }

    /**
     * The overlay stays GONE until the first createAdView and is not clickable itself.
     */
    private val rootView: FrameLayout by lazy {
        FrameLayout(activity).also {
            it.visibility = View.GONE
            it.isClickable = false
        }
    }

    init {
        // If the constructor runs off the UI thread, runOnUiThread posts the attach, and a later
        // createAdView posted from the same thread runs after it.
        activity.runOnUiThread {
            activity.addContentView(
                rootView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }
    }

    fun createAdView(
        adUnitId: String,
        position: AdViewPosition,
        callback: GarsavanAdsAdViewCallback
    ) {
        val adView = retrieveOrCreateAdView(adUnitId, callback)

        GarsavanLogger.info(TAG, "createAdView called with position: $position")

        // The load runs even for a reused view, so calling createAdView again reloads it.
        adView.load()
        if (adUnitId in disabledAutoRefreshAdUnitIds) adView.stopAutoRefresh()

        activity.runOnUiThread {
            // Only one ad view sits in the overlay at a time; an earlier one is detached here but
            // keeps its adsMap entry.
            rootView.removeAllViews()
            rootView.addView(adView, createLayoutParams(position))
            rootView.visibility = View.VISIBLE
        }
    }

    private fun retrieveOrCreateAdView(
        adUnitId: String,
        callback: GarsavanAdsAdViewCallback
    ): GarsavanAdView {
        // For a known id the existing view is returned and the new callback is never attached.
        adsMap[adUnitId]?.let { return it }

        val newView = if (isMrec) {
            GarsavanSdk.ads.createMrecAdView(adUnitId)
        } else {
            GarsavanSdk.ads.createBannerAdView(adUnitId)
        }

        newView.setListener(callback)

        adsMap[adUnitId] = newView
        return newView
    }

    private fun createLayoutParams(position: AdViewPosition): FrameLayout.LayoutParams {
        // An MREC uses MaxAdFormat's fixed size, while a banner spans the visible window width in
        // dp with the adaptive height for that width.
        val (width, height) = when {
            isMrec -> {
                val mrecSize = MaxAdFormat.MREC.size
                mrecSize.width to mrecSize.height
            }

            else -> {
                val rect = Rect().also {
                    activity.window.decorView.getWindowVisibleDisplayFrame(it)
                }

                // For example, a 1080 px wide frame at density 2.625 gives about 411 dp, which
                // then picks the adaptive banner height.
                val widthDp = AppLovinSdkUtils.pxToDp(activity, rect.width())
                val adaptiveSize = MaxAdFormat.BANNER.getAdaptiveSize(widthDp, activity)

                widthDp to adaptiveSize.height
            }
        }

        GarsavanLogger.info(TAG, "$adFormatName size: ${width}x${height} dp")

        // The dp sizes are converted back to pixels because the layout params take pixels.
        val params = FrameLayout.LayoutParams(
            AppLovinSdkUtils.dpToPx(activity, width),
            AppLovinSdkUtils.dpToPx(activity, height)
        )

        params.gravity = when (position) {
            AdViewPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            AdViewPosition.Centered -> Gravity.CENTER
            AdViewPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }

        return params
    }

    fun show(adUnitId: String) {
        activity.runOnUiThread {
            // The lookup happens inside the runnable, so it sees the map when it runs; after a
            // destroy the entry is gone and only the warning is logged.
            val adView = adsMap[adUnitId] ?: run {
                GarsavanLogger.warn(
                    TAG,
                    "Show called but $adFormatName not found for adUnitId: $adUnitId"
                )

                return@runOnUiThread
            }

            adView.visibility = View.VISIBLE

            // Refresh restarts only for ids the caller did not stop, which undoes the pause that
            // hide applies.
            if (adUnitId !in disabledAutoRefreshAdUnitIds) {
                adView.startAutoRefresh()
            }
        }
    }

    fun hide(adUnitId: String) {
        activity.runOnUiThread {
            val adView = adsMap[adUnitId] ?: run {
                GarsavanLogger.warn(
                    TAG,
                    "Hide called but $adFormatName not found for adUnitId: $adUnitId"
                )

                return@runOnUiThread
            }

            adView.visibility = View.GONE
            // Hiding pauses refresh without touching the disabled set, so a later show resumes it.
            adView.stopAutoRefresh()
        }
    }

    fun load(adUnitId: String) {
        val adView = adsMap[adUnitId] ?: run {
            GarsavanLogger.warn(
                TAG,
                "load called but $adFormatName not found for adUnitId: $adUnitId"
            )

            return
        }

        // A manual load goes through only after stopAutoRefresh; otherwise it logs a warning and
        // loads nothing.
        if (adUnitId !in disabledAutoRefreshAdUnitIds) {
            // A hidden ad has auto-refresh paused until it is shown again
            val message = if (adView.visibility == View.GONE) {
                "Auto-refresh will resume when the ad is shown. You should only call load() if you explicitly pause auto-refresh."
            } else {
                "You must stop auto-refresh if you want to manually load ads."
            }

            GarsavanLogger.warn(TAG, message)

            return
        }

        adView.load()
    }

    fun startAutoRefresh(adUnitId: String) {
        // The set changes even when no view exists yet, so the preference outlasts a missing or
        // destroyed view.
        disabledAutoRefreshAdUnitIds.remove(adUnitId)

        adsMap[adUnitId]?.startAutoRefresh() ?: GarsavanLogger.warn(
            TAG,
            "startAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId"
        )
    }

    fun stopAutoRefresh(adUnitId: String) {
        disabledAutoRefreshAdUnitIds.add(adUnitId)

        adsMap[adUnitId]?.stopAutoRefresh() ?: GarsavanLogger.warn(
            TAG,
            "stopAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId"
        )
    }

    fun destroy(adUnitId: String) {
        // For an unknown id, only this entry is cleared. Both entries go at once, on the calling
        // thread as createAdView reads them, so a createAdView right after makes a new view.
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        val removedAdView = adsMap.remove(adUnitId)

        // If the id was unknown, removedAdView is null and the runnable does nothing. Otherwise
        // the view is detached, the overlay goes GONE when it has no children left, and the view
        // is destroyed.
        activity.runOnUiThread {
            removedAdView?.also { adView ->
                rootView.removeView(adView)

                if (rootView.childCount == 0) {
                    rootView.visibility = View.GONE
                }

                adView.destroy()
            }
        }
    }
}

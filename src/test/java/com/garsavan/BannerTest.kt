/*
 * Exercises banners and MRECs created through UnityBridge. It checks where their GarsavanAdView is
 * laid out, how hiding, showing and stopping auto refresh decide which loads happen, and what
 * destroy leaves behind. Views are found by walking the Activity window's decor view, and loads
 * are counted from the "loaded" lines SdkHost records.
 */
package com.garsavan

import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.garsavan.ads.GarsavanAdView
import com.garsavan.unity_bridge.UnityBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    /**
     * Depth-first list of a view and all its descendants, with the root first.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> SdkHost.find(): List<T> = views(activity.window.decorView).filterIsInstance<T>()

    /**
     * Each automatic refresh fires the load callback again, so this counts every load of that
     * unit, refreshes included.
     */
    private fun SdkHost.loads(adUnitId: String) = calls.count { it == "loaded $adUnitId" }

    @Test
    fun bannerLoadsAtTheBottomAndReportsRevenueAndClicks() {
        SdkHost().use { host ->
            host.initialize()
            UnityBridge.createBanner("game-banner", "BottomCenter", host.adViewCallback)
            // Waiting for the revenue call means the load has arrived too. 0.001 is
            // StandInNetwork's default cpm of 1.0, set by SdkHost, divided by 1000.
            host.waitFor("revenue 0.001")
            assertEquals("loaded game-banner", host.calls.first())

            val adView = host.find<GarsavanAdView>().single()
            val params = adView.layoutParams as FrameLayout.LayoutParams
            // The banner spans the full visible display frame of the window and is 50 dp tall in
            // pixels, anchored bottom centre.
            val frame = Rect().also { host.activity.window.decorView.getWindowVisibleDisplayFrame(it) }
            assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, params.gravity)
            assertEquals(frame.width(), params.width)
            assertEquals(AppLovinSdkUtils.dpToPx(host.activity, 50), params.height)

            // A click on the MaxAdView inside reaches adViewCallback as a click for the game's ad
            // unit.
            host.find<MaxAdView>().single().performClick()
            host.waitFor("clicked game-banner")
            val events = host.pauseAndCollectEvents()
            // The pause flushes exactly these four event types, in any order.
            assertEquals(setOf("sdkInitializeAttempt", "applovinBidFloor", "estimatedAdRevenue", "adClicked"), events.toSet())
            val adEvents = host.backend.events.filter { it.adFormat == "BANNER" }
            // All BANNER events share a single request id.
            assertEquals("one session request id", 1, adEvents.map { it.requestId }.toSet().size)
        }
    }

    @Test
    fun mrecLoadsInTheCentreAtItsFixedSize() {
        SdkHost().use { host ->
            host.initialize()
            UnityBridge.createMrec("game-mrec", "Centered", host.adViewCallback)
            host.waitFor("loaded game-mrec")
            val params = host.find<GarsavanAdView>().single().layoutParams as FrameLayout.LayoutParams
            assertEquals(Gravity.CENTER, params.gravity)
            assertEquals(AppLovinSdkUtils.dpToPx(host.activity, 300) to AppLovinSdkUtils.dpToPx(host.activity, 250), params.width to params.height)
        }
    }

    @Test
    fun hidingPausesRefreshAndAManualLoadNeedsRefreshStopped() {
        SdkHost().use { host ->
            host.initialize()
            UnityBridge.createBanner("game-banner", "TopCenter", host.adViewCallback)
            host.waitFor("loaded game-banner")
            UnityBridge.hideBanner("game-banner")
            // While hidden, a full refresh interval passes with no reload. A manual loadBanner is
            // also ignored while auto refresh is on, so the count stays 1.
            host.idleFor(MaxAdView.REFRESH_MILLIS + 1)
            UnityBridge.loadBanner("game-banner")
            host.idleFor(10)
            assertEquals(1, host.loads("game-banner"))

            UnityBridge.showBanner("game-banner")
            // Showing resumes refresh, so one more interval gives the second load.
            host.idleFor(MaxAdView.REFRESH_MILLIS + 1)
            assertEquals(2, host.loads("game-banner"))

            UnityBridge.stopBannerAutoRefresh("game-banner")
            // Once auto refresh is stopped, a manual load goes through and makes the third load.
            UnityBridge.loadBanner("game-banner")
            host.waitUntil { host.loads("game-banner") == 3 }
        }
    }

    @Test
    fun stoppedRefreshIsKeptForLaterViewsAndDestroyHidesTheEmptyContainer() {
        SdkHost().use { host ->
            host.initialize()
            // Stopping refresh before the MREC exists is remembered and applied to the view
            // created later.
            UnityBridge.stopMrecAutoRefresh("game-mrec")
            UnityBridge.createMrec("game-mrec", "Centered", host.adViewCallback)
            host.waitFor("loaded game-mrec")
            assertFalse(host.find<MaxAdView>().single().isAutoRefreshEnabled)

            val destroyed = host.find<GarsavanAdView>().single()
            // Destroy and create run back to back on a separate thread with its own Looper, as the
            // game thread would call them. idleFor then lets the main looper run before the view
            // is looked up.
            thread { Looper.prepare(); UnityBridge.destroyMrec("game-mrec"); UnityBridge.createMrec("game-mrec", "Centered", host.adViewCallback) }.join()
            host.idleFor(10)
            assertNotSame("a create right after a destroy on the game thread makes a new view", destroyed, host.find<GarsavanAdView>().single())

            val container = host.find<GarsavanAdView>().single().parent as View
            UnityBridge.destroyMrec("game-mrec")
            // Destroying the only MREC leaves its parent container GONE and no GarsavanAdView in
            // the window.
            assertEquals(View.GONE, container.visibility)
            assertNull(host.find<GarsavanAdView>().firstOrNull())
            // The position "Bottom" makes createBanner throw IllegalStateException.
            assertThrows(IllegalStateException::class.java) { UnityBridge.createBanner("game-banner", "Bottom", host.adViewCallback) }
        }
    }
}

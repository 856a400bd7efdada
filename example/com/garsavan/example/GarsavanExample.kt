package com.garsavan.example

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.mediation.StandInNetwork
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.GarsavanInitCallback
import com.garsavan.GarsavanInitResponse
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.unity_bridge.UnityBridge
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn
import java.time.Duration

/**
 * Does the game's part under Robolectric: opens an Activity, sets UnityPlayer.currentActivity, starts the backend
 * stand-in, points the SDK at it and calls UnityBridge for each job, printing every callback.
 * Run: mvn -B -q test -Dtest=GarsavanExample
 */
@RunWith(RobolectricTestRunner::class)
class GarsavanExample {
    /**
     * Keys that callbacks have reported and no wait has consumed yet. waitFor removes a key when
     * it finds it, so the same key, such as "mrec loaded", can be awaited twice. Keys that are
     * reported but never awaited, such as "interstitial displayed", simply stay here.
     */
    private val done = mutableSetOf<String>()

    @Test
    fun run() {
        // Finds ProcessLifecycleOwner's companion method whose name starts with "init$" and calls
        // it with the Robolectric application, so that the later controller.pause can reach
        // process-lifecycle observers. first throws if no such method exists.
        ProcessLifecycleOwner.Companion::class.java.declaredMethods.first { it.name.startsWith("init$") }
            .invoke(ProcessLifecycleOwner.Companion, RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        // Set before any show, because the bridge's show calls pass no Activity, while
        // GarsavanAds.showInterstitial needs one.
        UnityPlayer.currentActivity = controller.get()
        val backend = BackendStandIn().start()
        // Read by ProdOrDevEnvironment.provide, which trims a trailing slash and falls back to its
        // default when the property is blank. It must be set before initialize.
        System.setProperty("garsavan.endpoint", backend.endpoint)
        StandInNetwork.cpmByAdUnit.putAll(mapOf("inter-high" to 2.5, "inter-mid" to 1.2, "reward-high" to 1.0))

        UnityBridge.setLogEnabled(true)
        UnityBridge.setHasUserConsent(true)
        UnityBridge.setDoNotSell(false)
        // The arguments are the API key, the app id, the AppLovin key and the user id. Consent and
        // do-not-sell are set just before this call.
        UnityBridge.initialize("example-api-key", "example-app", "example-applovin-key", "player-7", object : GarsavanInitCallback {
            override fun onInit(response: GarsavanInitResponse) = report("init", "onInit $response")
        })
        waitFor("init")
        val max = UnityBridge.Mediation.max
        println("Mediation.max: isUserConsentSet=${max.isUserConsentSet()} hasUserConsent=${max.hasUserConsent()} " +
            "geography=${max.getConsentFlowUserGeography()}")

        // The load callback reports "interstitial loaded" on both success and failure, so the wait
        // ends either way. isInterstitialReady then shows which outcome happened.
        UnityBridge.loadInterstitial("game-inter", loadCallback("interstitial"))
        waitFor("interstitial loaded")
        println("isInterstitialReady: ${UnityBridge.isInterstitialReady("game-inter")}")
        // Uses placement "level-end" and no custom data. onAdHidden and onAdShowFailed both report
        // "interstitial hidden", so the wait ends whether the ad closed or failed to show.
        UnityBridge.showInterstitial("game-inter", "level-end", null, showCallback("interstitial"))
        waitFor("interstitial hidden")

        UnityBridge.loadRewarded("game-reward", loadCallback("rewarded"))
        waitFor("rewarded loaded")
        println("isRewardedReady: ${UnityBridge.isRewardedReady("game-reward")}")
        UnityBridge.showRewarded("game-reward", "extra-life", null, showCallback("rewarded"))
        waitFor("rewarded hidden")

        UnityBridge.createBanner("game-banner", "BottomCenter", adViewCallback("banner"))
        waitFor("banner loaded")
        // Looks up the MaxAdView for "game-banner" under the window's decor view and clicks it,
        // which should lead to onAdClicked reporting "banner clicked".
        maxAdView(controller.get().window.decorView, "game-banner").performClick()
        waitFor("banner clicked")
        // hideBanner, showBanner and destroyBanner report to no callback here, so nothing waits
        // after them.
        UnityBridge.hideBanner("game-banner")
        UnityBridge.showBanner("game-banner")
        UnityBridge.destroyBanner("game-banner")

        UnityBridge.createMrec("game-mrec", "Centered", adViewCallback("mrec"))
        waitFor("mrec loaded")
        // Stops auto refresh and then asks for one load; waiting for "mrec loaded" again works
        // because the earlier wait removed that key.
        UnityBridge.stopMrecAutoRefresh("game-mrec")
        UnityBridge.loadMrec("game-mrec")
        waitFor("mrec loaded")
        UnityBridge.destroyMrec("game-mrec")

        controller.pause()
        // ProcessLifecycleOwner sends its pause 700 ms after the last Activity pauses, so the main
        // looper is advanced by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        // Events reach the backend asynchronously, so this waits until at least one has arrived.
        waitUntil { backend.events.isNotEmpty() }
        println("Events the backend received:")
        // Missing format, floor ad unit or unfilled reason print as empty strings.
        backend.events.forEach { println("  ${it.eventType} ${it.adFormat ?: ""} ${it.cpmFloorAdUnitId ?: ""} ${it.unfilledReason ?: ""}") }
        controller.stop()
        backend.stop()
    }

    private fun report(key: String, line: String) {
        println(line)
        done += key
    }

    /**
     * Success and failure report the same key, so a waitFor on it ends whichever way the load
     * goes.
     */
    private fun loadCallback(name: String) = object : GarsavanAdsLoadCallback {
        override fun onAdLoadSuccess(garsavanAd: GarsavanAd) = report("$name loaded", "$name onAdLoadSuccess ${describe(garsavanAd)}")
        override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) = report("$name loaded", "$name onAdLoadFailed $garsavanAdError")
    }

    /**
     * onAdHidden and onAdShowFailed share the key "$name hidden", the one a show waits on. The
     * displayed, clicked, revenue and rewarded keys are only printed and kept.
     */
    private fun showCallback(name: String) = object : GarsavanAdsShowCallback {
        override fun onAdDisplayed(garsavanAd: GarsavanAd) = report("$name displayed", "$name onAdDisplayed ${describe(garsavanAd)}")
        override fun onAdShowFailed(garsavanAd: GarsavanAd, garsavanAdError: GarsavanAdError) =
            report("$name hidden", "$name onAdShowFailed $garsavanAdError")
        override fun onAdClicked(garsavanAd: GarsavanAd) = report("$name clicked", "$name onAdClicked")
        override fun onAdRevenuePaid(garsavanAd: GarsavanAd) = report("$name revenue", "$name onAdRevenuePaid ${garsavanAd.revenue}")
        override fun onUserRewarded(garsavanAd: GarsavanAd) = report("$name rewarded", "$name onUserRewarded")
        override fun onAdHidden(garsavanAd: GarsavanAd) = report("$name hidden", "$name onAdHidden")
    }

    private fun adViewCallback(name: String) = object : GarsavanAdsAdViewCallback {
        override fun onAdLoadSuccess(garsavanAd: GarsavanAd) = report("$name loaded", "$name onAdLoadSuccess ${describe(garsavanAd)}")
        override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) = report("$name loaded", "$name onAdLoadFailed $garsavanAdError")
        override fun onAdClicked(garsavanAd: GarsavanAd) = report("$name clicked", "$name onAdClicked")
        override fun onAdRevenuePaid(garsavanAd: GarsavanAd) = report("$name revenue", "$name onAdRevenuePaid ${garsavanAd.revenue}")
    }

    private fun describe(ad: GarsavanAd) = "${ad.adUnitId} (${ad.adFormat}, ${ad.networkName}, revenue ${ad.revenue})"

    /**
     * Searches the view tree depth first and returns the view itself when it is a MaxAdView with
     * this ad unit id. For a group, runCatching turns a child subtree's "No ad view" error into
     * null, so the search goes on to the next child. A view with no match throws
     * IllegalStateException.
     */
    private fun maxAdView(view: View, adUnitId: String): View =
        if (view is MaxAdView && view.adUnitId == adUnitId) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { runCatching { maxAdView(group.getChildAt(it), adUnitId) }.getOrNull() } }
            ?: error("No ad view for $adUnitId")

    private fun waitFor(key: String) {
        // remove returns true only when the key was present, so a wait consumes exactly one
        // report.
        waitUntil { done.remove(key) }
    }

    /** Runs the main looper, as the game's UI thread would, until the condition holds. */
    private fun waitUntil(condition: () -> Boolean) {
        // The deadline is 20 s of wall-clock time, and check throws IllegalStateException "Timed
        // out" once it passes. Each pass runs the queued main-looper tasks and then sleeps 10 ms,
        // so work on other threads can post its results.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}

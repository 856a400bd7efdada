/*
 * Drives interstitials through UnityBridge, with a cpm per unit set on StandInNetwork before
 * initialize and backend data varied through SdkHost's overrides. It checks which backend unit a
 * load reports and which ready unit a show picks by cpm. It also covers the low-cpm roll, show
 * limits, sequential loading, and the holdout and failed-fetch fallbacks to the game's own unit.
 */
package com.garsavan

import com.applovin.mediation.StandInNetwork
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.internal.adapter.applovin.FullscreenAdapterImpl
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.unity_bridge.UnityBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialTest {
    /**
     * The adapter's interstitial instances keyed by ad unit id; the cast ties these tests to
     * FullscreenAdapterImpl.
     */
    private val interstitials get() = (DependencyContainer.fullscreenAdapter as FullscreenAdapterImpl).interstitialInstances

    @Test
    fun interstitialLoadsAndShowsThroughUnityBridge() {
        SdkHost().use { host ->
            StandInNetwork.defaultCpm = 0.1
            // Units without their own entry get cpm 0.1, so inter-high at 2.5 stands above the
            // rest.
            StandInNetwork.cpmByAdUnit["inter-high"] = 2.5
            host.initialize()
            host.loadInterstitial()
            // The load callback fires once, for inter-high. The revenue of 0.0025 checked below is
            // its cpm of 2.5 divided by 1000.
            assertEquals("loaded inter-high", host.calls.single())
            assertTrue(UnityBridge.isInterstitialReady("game-inter"))

            host.showInterstitial()
            assertEquals(listOf("displayed inter-high", "revenue 0.0025", "hidden inter-high"), host.calls)
            assertTrue(host.pauseAndCollectEvents().containsAll(listOf("estimatedAdRevenue", "adHidden")))
        }
    }

    @Test
    fun everyCallFailsBeforeApplovinIsInitialized() {
        SdkHost().use { host ->
            UnityBridge.initialize("example-api-key", "example-app", "example-applovin-key", TRIAL_USER, object : GarsavanInitCallback {
                override fun onInit(response: GarsavanInitResponse) = Unit
            })
            // onInit is not awaited, so these calls come before AppLovin has finished
            // initializing. Each one fails synchronously with the same message, and nothing
            // reports ready.
            UnityBridge.loadInterstitial("game-inter", host.loadCallback)
            UnityBridge.loadRewarded("game-reward", host.loadCallback)
            UnityBridge.showInterstitial("game-inter", null, null, host.showCallback)
            assertEquals(List(2) { "load failed Applovin SDK is not initialized" } + "show failed Applovin SDK is not initialized", host.calls)
            assertFalse(UnityBridge.isInterstitialReady("game-inter"))
            assertFalse(UnityBridge.isRewardedReady("game-reward"))
        }
    }

    @Test
    fun showPicksTheHighestCpmReadyAdAndFailsWithNothingReady() {
        SdkHost().use { host ->
            StandInNetwork.cpmByAdUnit.putAll(mapOf("inter-high" to 2.5, "inter-mid" to 1.2, "inter-low" to 4.0))
            host.initialize()
            // Before any load the show fails with this message.
            host.showInterstitial()
            assertEquals(listOf("show failed Show error: No loaded INTER ad."), host.calls)

            host.loadInterstitial()
            host.waitUntil { interstitials.size == 3 && interstitials.values.all { it.isReady() } }
            // With cpms of 2.5, 1.2 and 4.0, the first show takes inter-low at 4.0. The next show
            // takes inter-high at 2.5.
            host.showInterstitial()
            assertEquals("displayed inter-low", host.calls.first())
            host.showInterstitial()
            assertEquals("displayed inter-high", host.calls.first())
        }
    }

    @Test
    fun theLowCpmRollShowsTheLowestCpmAdWhenItIsGoogles() {
        // With lowCpmShowPercentage at 1.0 the roll takes the lowest-cpm ready ad, inter-mid at
        // 1.2, whose network is set to Google AdMob below.
        SdkHost(mapOf("lowCpmShowPercentage" to "1.0")).use { host ->
            StandInNetwork.cpmByAdUnit.putAll(mapOf("inter-high" to 2.5, "inter-mid" to 1.2, "inter-low" to 4.0))
            StandInNetwork.networkByAdUnit["inter-mid"] = "Google AdMob"
            host.initialize()
            host.loadInterstitial()
            host.waitUntil { interstitials.size == 3 && interstitials.values.all { it.isReady() } }
            host.showInterstitial()
            assertEquals("displayed inter-mid", host.calls.first())
        }
    }

    @Test
    fun aReachedShowLimitBlocksTheShow() {
        // A limit of "1/1/MINUTE" allows one show. After it, an ad loads again, yet
        // isInterstitialReady is false and the next show fails with the capping message.
        SdkHost(mapOf("interstitial.limits" to "1/1/MINUTE")).use { host ->
            host.initialize()
            host.loadInterstitial()
            host.showInterstitial()
            assertTrue(host.calls.last().startsWith("hidden"))
            host.waitUntil { interstitials.values.any { it.isReady() } }

            assertFalse(UnityBridge.isInterstitialReady("game-inter"))
            host.showInterstitial()
            assertEquals(listOf("show failed AdCapping is enabled"), host.calls)
        }
    }

    @Test
    fun holdoutLoadsAndShowsTheGamesOwnUnit() {
        // For a holdout user the game's own unit is loaded and shown.
        SdkHost().use { host ->
            host.initialize(HOLDOUT_USER)
            host.loadInterstitial()
            assertEquals("loaded game-inter", host.calls.single())
            host.showInterstitial()
            assertEquals("displayed game-inter", host.calls.first())
        }
    }

    @Test
    fun sequentialLoadingReturnsTheFirstLowerUnitThatFillsAndLoadsTheHighUnitBehindIt() {
        // With parallelLoading off, the disabled list below leaves out inter-low and reward-low.
        SdkHost(mapOf("parallelLoading" to "false")).use { host ->
            StandInNetwork.cpmByAdUnit["inter-high"] = 2.5
            host.initialize()
            assertEquals("inter-high,inter-mid,reward-high",
                AppLovinSdk.getInstance(host.activity).settings.extraParameters["disable_b2b_ad_unit_ids"])

            host.loadInterstitial()
            // The load reports inter-mid, the first lower unit that fills. inter-high becomes
            // ready afterwards, inter-low never loads, and the show then takes inter-high.
            assertEquals("loaded inter-mid", host.calls.single())
            host.waitUntil { interstitials["inter-high"]?.isReady() == true }
            assertFalse("the chain stops at the first unit that fills", interstitials.getValue("inter-low").isReady())
            host.showInterstitial()
            assertEquals("displayed inter-high", host.calls.first())
        }
    }

    @Test
    fun aFailedFetchFallsBackToTheGamesUnit() {
        // An empty INTER.adUnits value in the backend data leaves no backend units, so the load
        // falls back to game-inter.
        SdkHost(mapOf("INTER.adUnits" to "")).use { host ->
            host.initialize()
            host.loadInterstitial()
            assertEquals("loaded game-inter", host.calls.single())
        }
    }
}

/*
 * Loads and shows rewarded ads through UnityBridge and checks the callbacks in order. It also
 * covers the interstitial fallback that the rewardedInterstitialFallbackEnabled flag turns on.
 */
package com.garsavan

import com.applovin.mediation.StandInNetwork
import com.garsavan.unity_bridge.UnityBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RewardedTest {
    /**
     * Loads game-reward, waits for either load outcome and expects it ready. It then shows the ad
     * for the "extra-life" placement and waits until the ad is hidden.
     */
    private fun SdkHost.loadAndShow() {
        UnityBridge.loadRewarded("game-reward", loadCallback)
        waitUntil { calls.any { it.startsWith("load") } }
        assertTrue(UnityBridge.isRewardedReady("game-reward"))
        UnityBridge.showRewarded("game-reward", "extra-life", null, showCallback)
        waitUntil { calls.any { it.startsWith("hidden") } }
    }

    @Test
    fun rewardedLoadsAndShowsWithTheRewardThroughUnityBridge() {
        SdkHost().use { host ->
            StandInNetwork.cpmByAdUnit["reward-high"] = 3.5
            host.initialize()
            host.loadAndShow()
            // drop(1) skips the load line. 0.0035 is the cpm of 3.5 divided by 1000, and the
            // reward arrives before hidden.
            assertEquals(listOf("displayed reward-high", "revenue 0.0035", "rewarded reward-high", "hidden reward-high"), host.calls.drop(1))
        }
    }

    @Test
    fun withTheFallbackFlagAnInterstitialRewardsOnlyARewardedPlacement() {
        // With the flag on and other units at cpm 0.1, the rewarded load is answered by inter-high
        // at 2.5. Showing it for the rewarded placement grants a reward.
        SdkHost(mapOf("rewardedInterstitialFallbackEnabled" to "true")).use { host ->
            StandInNetwork.defaultCpm = 0.1
            StandInNetwork.cpmByAdUnit["inter-high"] = 2.5
            host.initialize()
            host.loadAndShow()
            assertEquals(listOf("loaded inter-high", "displayed inter-high", "revenue 0.0025", "rewarded inter-high", "hidden inter-high"), host.calls)

            // The same interstitial shown for an interstitial placement grants no reward.
            host.calls.clear()
            host.loadInterstitial()
            // The calls were cleared just before, so this load line is the only one.
            assertEquals("loaded inter-high", host.calls.single())
            host.showInterstitial()
            assertEquals(listOf("displayed inter-high", "revenue 0.0025", "hidden inter-high"), host.calls)
        }
    }
}

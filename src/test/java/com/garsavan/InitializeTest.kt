/*
 * Covers GarsavanSdk initialization through UnityBridge. It checks which user group and success
 * flag come back in GarsavanSmartFloors, and what is written into AppLovin's settings. It also
 * checks which units the interstitial and rewarded loaders receive, how a refused or unreachable
 * backend is answered, the argument checks, and the user id made when none is given.
 */
package com.garsavan

import android.provider.Settings
import com.applovin.sdk.AppLovinSdk
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.unity_bridge.UnityBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    /**
     * Settings of the AppLovin instance for the host Activity, where the SDK writes the user id
     * and extra parameters.
     */
    private val SdkHost.applovinSettings get() = AppLovinSdk.getInstance(activity).settings

    @Test
    fun trialUserGetsBackendUnitsAndApplovinIsInitialized() {
        // TRIAL_USER ends in the TRIAL group with a successful backend answer.
        SdkHost().use { host ->
            assertEquals(GarsavanSmartFloors(GarsavanUserGroup.TRIAL, true), host.initialize())

            assertEquals(TRIAL_USER, host.applovinSettings.userIdentifier)
            // For a trial user, every interstitial and rewarded unit from the backend is listed
            // comma-joined under disable_b2b_ad_unit_ids.
            assertEquals("inter-high,inter-mid,inter-low,reward-high,reward-low", host.applovinSettings.extraParameters["disable_b2b_ad_unit_ids"])
            // The loaders get their units after onInit has already returned, so the test waits
            // until both are set.
            host.waitUntil { DependencyContainer.rewardedAdLoader.requestIdWithAdUnitIds != null && DependencyContainer.interstitialAdLoader.requestIdWithAdUnitIds != null }
            // Each loader receives its units in the order high, mid, low.
            assertEquals(listOf("inter-high", "inter-mid", "inter-low"),
                DependencyContainer.interstitialAdLoader.requestIdWithAdUnitIds!!.second.map { it.adUnitId })
            assertEquals(listOf("reward-high", "reward-low"),
                DependencyContainer.rewardedAdLoader.requestIdWithAdUnitIds!!.second.map { it.adUnitId })
        }
    }

    @Test
    fun holdoutUserSkipsTheFetch() {
        // The holdout user gets HOLDOUT with true, no units reach the loaders, nothing is
        // disabled, and AppLovin still gets the given user id.
        SdkHost().use { host ->
            assertEquals(GarsavanSmartFloors(GarsavanUserGroup.HOLDOUT, true), host.initialize(HOLDOUT_USER))

            assertNull(DependencyContainer.interstitialAdLoader.requestIdWithAdUnitIds)
            assertNull(host.applovinSettings.extraParameters["disable_b2b_ad_unit_ids"])
            assertEquals(HOLDOUT_USER, host.applovinSettings.userIdentifier)
        }
    }

    @Test
    fun failedBackendGivesHoldoutThenARetrySucceedsAndARepeatAnswersAtOnce() {
        // A key the backend refuses gives HOLDOUT with false, and the SDK does not count as
        // initialized.
        SdkHost().use { host ->
            assertEquals(GarsavanSmartFloors(GarsavanUserGroup.HOLDOUT, false), host.initialize(apiKey = "wrong-key"))
            assertEquals(false, GarsavanSdk.isGarsavanInitialized)

            // Once the backend accepts that key, initializing again succeeds with TRIAL.
            host.backend.data.setProperty("apiKey", "wrong-key")
            assertEquals(GarsavanSmartFloors(GarsavanUserGroup.TRIAL, true), host.initialize(apiKey = "wrong-key"))

            var repeat: GarsavanInitResponse? = null
            // After a success, another initialize calls onInit before returning, since repeat is
            // read with no wait.
            UnityBridge.initialize("wrong-key", "example-app", "example-applovin-key", TRIAL_USER, object : GarsavanInitCallback {
                override fun onInit(response: GarsavanInitResponse) {
                    repeat = response
                }
            })
            assertEquals(GarsavanSmartFloors(GarsavanUserGroup.TRIAL, true), repeat?.smartFloors)
        }
    }

    @Test
    fun unreachableBackendGivesHoldoutAndFalse() {
        SdkHost().use { host ->
            host.backend.stop()
            // With the backend stopped, the answer is HOLDOUT with false as well.
            assertEquals(GarsavanSmartFloors(GarsavanUserGroup.HOLDOUT, false), host.initialize())
        }
    }

    @Test
    fun emptyKeysThrowAndAdsAreRefusedBeforeInitialize() {
        SdkHost().use { host ->
            assertThrows(IllegalStateException::class.java) { GarsavanSdk.ads }
            assertThrows(IllegalArgumentException::class.java) { UnityBridge.initialize("", "app", "key", TRIAL_USER, NO_CALLBACK) }
            assertThrows(IllegalArgumentException::class.java) { UnityBridge.initialize("api", "", "key", TRIAL_USER, NO_CALLBACK) }
        }
    }

    @Test
    fun emptyUserIdGivesAStableIdPerDeviceAndApp() {
        SdkHost().use { host ->
            Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-1")
            // With an empty user id, AppLovin receives GarsavanInitConfig's internalUserId. With
            // ANDROID_ID fixed above, the same app id yields the same id and "other-app" yields a
            // different one.
            host.initialize(userId = "")

            val id = host.applovinSettings.userIdentifier!!
            assertEquals(id, GarsavanInitConfig("example-api-key", "example-app", "").internalUserId)
            assertNotEquals(id, GarsavanInitConfig("example-api-key", "other-app", "").internalUserId)
        }
    }

    private companion object {
        /**
         * Ignores the response, for calls expected to throw before any answer.
         */
        val NO_CALLBACK = object : GarsavanInitCallback {
            override fun onInit(response: GarsavanInitResponse) = Unit
        }
    }
}

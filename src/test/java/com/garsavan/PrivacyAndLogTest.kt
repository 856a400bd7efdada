/*
 * Checks that consent set through UnityBridge reads back through UnityBridge.Mediation.max. It
 * also checks that setLogEnabled switches the SDK's logging, as seen through Robolectric's
 * ShadowLog.
 */
package com.garsavan

import com.applovin.sdk.AppLovinSdkConfiguration
import com.garsavan.unity_bridge.UnityBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PrivacyAndLogTest {
    @Test
    fun consentSetThroughUnityBridgeIsReadBackThroughMediationMax() {
        SdkHost().use { host ->
            host.initialize()
            val max = UnityBridge.Mediation.max
            // Before any setter, consent is neither set nor given, since SdkHost clears it for
            // each test.
            assertEquals(listOf(false, false), listOf(max.isUserConsentSet(), max.hasUserConsent()))

            UnityBridge.setHasUserConsent(true)
            // setDoNotSell leaves the consent values read here unchanged.
            UnityBridge.setDoNotSell(true)
            assertEquals(listOf(true, true), listOf(max.isUserConsentSet(), max.hasUserConsent()))
            UnityBridge.setHasUserConsent(false)
            // Withdrawn consent still counts as set.
            assertEquals(listOf(true, false), listOf(max.isUserConsentSet(), max.hasUserConsent()))
            assertEquals(AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN, max.getConsentFlowUserGeography())
        }
    }

    @Test
    fun setLogEnabledTurnsTheSdkLogsOnAndOff() {
        SdkHost().use {
            // hideBanner for a banner that does not exist logs this line, but only while logs are
            // on.
            val logged = { ShadowLog.getLogs().any { it.msg.contains("Hide called but BANNER not found") } }
            UnityBridge.hideBanner("game-banner")
            assertEquals(false, logged())

            UnityBridge.setLogEnabled(true)
            UnityBridge.hideBanner("game-banner")
            assertEquals(true, logged())

            // Clears the line logged above so the last check only sees new output.
            ShadowLog.clear()
            UnityBridge.setLogEnabled(false)
            UnityBridge.hideBanner("game-banner")
            assertEquals(false, logged())
        }
    }
}

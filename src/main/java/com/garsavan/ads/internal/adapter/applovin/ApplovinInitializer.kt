/*
 * Turns the callback-based AppLovin SDK start-up into one suspend call. The SDK settings are
 * written first: the user id, verbose logging taken from the logger's flag, and any ad units
 * excluded from B2B. Then an initialization config is built with the "max" mediation provider and
 * an empty test-device list, and `initialize` is called. The listener sets `initializationState`
 * to true and resumes the suspended caller with the SDK's configuration.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.garsavan.internal.util.GarsavanLogger
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ApplovinInitializer(private val applovinSdk: AppLovinSdk) {

    /**
     * Starts false and only the initialization listener sets it to true; nothing here resets it to
     * false.
     */
    private val _initializationState = MutableStateFlow(false)

    val initializationState: StateFlow<Boolean> = _initializationState.asStateFlow()

    suspend fun initializeSdk(
        key: String,
        b2bDisabledAdUnits: List<String>,
        userId: String
    ): AppLovinSdkConfiguration {
        // The caller stays suspended until the listener resumes the continuation, so
        // `initializeSdk` returns only once the SDK reports that it is initialized.
        return suspendCoroutine { continuation ->
            GarsavanLogger.info(tag = TAG, msg = "Initializing Applovin SDK")

            // Settings are written before `initialize` is called, so they are already in place
            // when initialization starts.
            applovinSdk.settings.apply {
                userIdentifier = userId
                verboseLogging = GarsavanLogger.enableLogs
                disableB2bAdUnits(b2bDisabledAdUnits)
            }

            val initConfig = AppLovinSdkInitializationConfiguration.builder(key)
                .setMediationProvider("max")
                .setTestDeviceAdvertisingIds(emptyList())
                .build()

            applovinSdk.initialize(
                initConfig,
                object : AppLovinSdk.SdkInitializationListener {
                    override fun onSdkInitialized(config: AppLovinSdkConfiguration) {
                        // The state is set before resuming, so anyone observing the flow sees true
                        // by the time the caller continues.
                        _initializationState.value = true

                        GarsavanLogger.info(
                            tag = TAG,
                            msg = "Applovin SDK initialized with config: $config"
                        )

                        continuation.resume(config)
                    }
                }
            )
        }
    }

    /**
     * An empty list returns early and sets no extra parameter; for example ["a","b"] becomes the
     * single value "a,b".
     */
    private fun AppLovinSdkSettings.disableB2bAdUnits(adUnits: List<String>) {
        if (adUnits.isEmpty()) return

        val ids = adUnits.joinToString(separator = ",")
        setExtraParameter("disable_b2b_ad_unit_ids", ids)

        GarsavanLogger.info(tag = TAG, msg = "Disabled Applovin B2B for ad units $ids")
    }

    companion object {

        private const val TAG = "ApplovinInitializer"
    }
}

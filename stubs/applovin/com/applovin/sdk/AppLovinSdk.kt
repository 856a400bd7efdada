// Stand-in for the AppLovin MAX SDK (an ad service, not served): com.applovin.sdk.AppLovinSdk. Keeps the
// settings it is given and answers initialize on the main looper.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

class AppLovinSdk private constructor(context: Context) {
    val settings = AppLovinSdkSettings()
    /**
     * The country comes from the device's first locale rather than from the SDK's server.
     */
    val configuration = AppLovinSdkConfiguration(context.resources.configuration.locales[0].country.lowercase())
    /**
     * The initialization configuration is ignored and nothing is fetched: the listener just runs
     * on a later main-looper turn, unlike the SDK, which contacts its servers first.
     */
    fun initialize(config: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener) {
        Handler(Looper.getMainLooper()).post { listener.onSdkInitialized(configuration) }
    }

    fun interface SdkInitializationListener {
        fun onSdkInitialized(config: AppLovinSdkConfiguration)
    }

    companion object {
        private var instance: AppLovinSdk? = null

        /** The application context, for the ad views the stand-in makes. */
        internal lateinit var applicationContext: Context

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AppLovinSdk {
            applicationContext = context.applicationContext
            return instance ?: AppLovinSdk(context).also { instance = it }
        }
    }
}

class AppLovinSdkSettings {
    var userIdentifier: String? = null
    var verboseLogging: Boolean = false
    val extraParameters = mutableMapOf<String, String>()

    fun setExtraParameter(key: String, value: String?) {
        if (value == null) extraParameters.remove(key) else extraParameters[key] = value
    }
}

class AppLovinSdkConfiguration(val countryCode: String) {
    /** The stand-in runs no consent flow, so the user's geography is never known. */
    val consentFlowUserGeography = ConsentFlowUserGeography.UNKNOWN

    enum class ConsentFlowUserGeography { UNKNOWN, GDPR, OTHER }

    override fun toString() = "AppLovinSdkConfiguration(countryCode=$countryCode)"
}

class AppLovinSdkInitializationConfiguration private constructor(
    val sdkKey: String,
    val mediationProvider: String?,
    val testDeviceAdvertisingIds: List<String>,
) {
    class Builder(private val sdkKey: String) {
        private var mediationProvider: String? = null
        private var testDeviceAdvertisingIds: List<String> = emptyList()

        fun setMediationProvider(provider: String) = apply { mediationProvider = provider }
        fun setTestDeviceAdvertisingIds(ids: List<String>) = apply { testDeviceAdvertisingIds = ids }
        fun build() = AppLovinSdkInitializationConfiguration(sdkKey, mediationProvider, testDeviceAdvertisingIds)
    }

    companion object {
        @JvmStatic
        fun builder(sdkKey: String) = Builder(sdkKey)
    }
}

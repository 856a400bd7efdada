package com.garsavan.ads.mediation

import com.applovin.sdk.AppLovinSdkConfiguration

/**
 * Interface for introducing additional functions specifically for Applovin
 */
interface GarsavanApplovinFunctions {
    fun isUserConsentSet(): Boolean
    fun hasUserConsent(): Boolean
    /**
     * Returns the AppLovin SDK's own type, so implementers depend on that SDK.
     */
    fun getConsentFlowUserGeography(): AppLovinSdkConfiguration.ConsentFlowUserGeography
}

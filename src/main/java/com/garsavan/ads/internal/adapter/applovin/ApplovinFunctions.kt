/*
 * Exposes AppLovin consent status and consent-flow user geography. Each method first uses require
 * to check that the configured mediation type is MAX.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanApplovinFunctions

class ApplovinFunctions(
	private val applovinSdk: AppLovinSdk,
	private val mediationInfo: GarsavanMediationInfo,
) : GarsavanApplovinFunctions {

	override fun hasUserConsent(): Boolean {
		// When the mediation type is not MAX, require throws IllegalArgumentException with this
		// message, so callers on other mediations get an exception instead of a value.
		require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
			"Cannot call hasUserConsent: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
		}

		// The consent methods read AppLovinPrivacySettings statically and do not use the injected
		// SDK instance.
		return AppLovinPrivacySettings.hasUserConsent()
	}

	override fun isUserConsentSet(): Boolean {
		require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
			"Cannot call isUserConsentSet: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
		}

		return AppLovinPrivacySettings.isUserConsentSet()
	}

	override fun getConsentFlowUserGeography(): AppLovinSdkConfiguration.ConsentFlowUserGeography {
		require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
			"Cannot call getConsentFlowUserGeography: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
		}

		// This is the only method that uses the injected applovinSdk; it reads the geography from
		// that instance's configuration.
		return applovinSdk.configuration.consentFlowUserGeography
	}
}

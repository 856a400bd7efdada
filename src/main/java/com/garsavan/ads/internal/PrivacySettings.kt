/*
 * Passes each privacy call straight to AppLovinPrivacySettings with the same value and Context.
 * Nothing is kept here.
 */
package com.garsavan.ads.internal

import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.garsavan.ads.GarsavanPrivacySettings

/**
 * Hands the user's privacy choices on to AppLovin.
 */
internal class PrivacySettings : GarsavanPrivacySettings {
    override fun setHasUserConsent(hasUserConsent: Boolean, context: Context) =
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context)

    override fun setDoNotSell(doNotSell: Boolean, context: Context) =
        AppLovinPrivacySettings.setDoNotSell(doNotSell, context)
}

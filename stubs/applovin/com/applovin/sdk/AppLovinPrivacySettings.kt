// Stand-in for the AppLovin MAX SDK (an ad service, not served): com.applovin.sdk.AppLovinPrivacySettings keeps the
// user's consent and do-not-sell choices.
package com.applovin.sdk

import android.content.Context

object AppLovinPrivacySettings {
    private var hasUserConsent: Boolean? = null
    private var doNotSell: Boolean? = null

    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean, context: Context) {
        this.hasUserConsent = hasUserConsent
    }

    @JvmStatic
    fun hasUserConsent(): Boolean = hasUserConsent == true

    @JvmStatic
    fun isUserConsentSet(): Boolean = hasUserConsent != null

    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean, context: Context) {
        this.doNotSell = doNotSell
    }
}

/*
 * Consent and do-not-sell choices, each set together with a Context.
 */
package com.garsavan.ads

import android.content.Context

public interface GarsavanPrivacySettings {
    public fun setHasUserConsent(hasUserConsent: Boolean, context: Context)
    public fun setDoNotSell(doNotSell: Boolean, context: Context)
}

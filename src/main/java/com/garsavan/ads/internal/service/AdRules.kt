package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType

/**
 * Interface for tracking ad display times.
 * Responsible for tracking and managing interstitial and rewarded video ad show times.
 */
internal interface AdRules {
    
    /**
     * Logs the display of an ad of the specified format.
     * @param adFormat The type of ad that was shown (INTER or REWARD)
     */
    fun logAdShown(adFormat: GarsavanAdFormatType)

    /**
     * Checks if an ad of the specified format can be shown based on the configured rules.
     * Rules include first show delay and frequency capping limits.
     * @param adFormat The type of ad to check (INTER or REWARD)
     * @return true if the ad can be shown, false otherwise
     */
    fun canShowAd(adFormat: GarsavanAdFormatType): Boolean
}

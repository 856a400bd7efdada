package com.garsavan.ads.internal.service

import com.garsavan.GarsavanUserGroup
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.backend.model.TimeUnit
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.service.TimeProvider
import com.garsavan.isHoldout

/**
 * Implementation of ad rules and tracking logic based on configuration.
 */
internal class AdRulesImpl(
    private val configRepository: ConfigRepository,
    private val timeProvider: TimeProvider
) : AdRules {
    private val rewardedAdsTimeLog = mutableListOf<Long>()
    private val interstitialAdsTimeLog = mutableListOf<Long>()
    private val startTime: Long = timeProvider.currentTimeMillis()

    private fun getUserGroup(): GarsavanUserGroup? {
        return configRepository.initializationResponse?.userGroup
    }

    override fun logAdShown(adFormat: GarsavanAdFormatType) {

        // Holdout users are never logged, and canShowAd always allows ads for them, so their
        // counts stay empty.
        if (getUserGroup().isHoldout) {
            // skip all logging operations
            return
        }

        val currentTime = timeProvider.currentTimeMillis()
        
        when (adFormat) {
            // Inserting at index 0 keeps each log newest first, which lets the window scan below
            // stop early. Entries are never removed.
            GarsavanAdFormatType.REWARD -> rewardedAdsTimeLog.add(0, currentTime)
            GarsavanAdFormatType.INTER -> interstitialAdsTimeLog.add(0, currentTime)
            else -> {
            } // Not handling other ad types
        }
    }

    override fun canShowAd(adFormat: GarsavanAdFormatType): Boolean {

        if (getUserGroup().isHoldout) {
            // skip all ad checking operations and show ad
            return true
        }

        // Get ad configuration
        val rulesConfig = configRepository.adFormats ?: return true

        val formatConfig = when (adFormat) {
            GarsavanAdFormatType.REWARD -> rulesConfig.rewarded
            GarsavanAdFormatType.INTER -> rulesConfig.interstitial
            else -> null
        } ?: return false

        if (!formatConfig.enabled) return false

        // First show delay check (convert ms to sec)
        if ((timeProvider.currentTimeMillis() - startTime) / 1000 < formatConfig.firstShowDelay) return false

        // Frequency limits check
        val timeLog = when (adFormat) {
            GarsavanAdFormatType.REWARD -> rewardedAdsTimeLog
            GarsavanAdFormatType.INTER -> interstitialAdsTimeLog
            else -> null
        } ?: return false

        val current = timeProvider.currentTimeMillis()

        for (limit in formatConfig.limits) {

            val amount = limit.amount ?: continue
            val limitCount = limit.limit ?: continue
            val timeUnitMultiplier = when (limit.unit) {
                TimeUnit.SECOND -> 1
                TimeUnit.MINUTE -> 60
                TimeUnit.HOUR -> 3600
            }
            // For example, amount 5 with MINUTE gives 5 * 60 * 1000 = 300000 ms.
            val windowMs = amount * timeUnitMultiplier * 1000L

            // The log is ordered newest first, so counting stops at the first entry outside the window
            var count = 0
            for (shownAt in timeLog) {
                if (current - shownAt > windowMs) break
                // Refuses once limitCount shows already fall in the window. With limit 3 per
                // minute and 3 shows in the last 60 s, the next one is blocked.
                if (++count >= limitCount) return false
            }
        }

        return true
    }
}

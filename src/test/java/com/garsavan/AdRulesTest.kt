/*
 * Tests AdRulesImpl's show rules with a stub ConfigRepository and a TimeProvider that returns the
 * mutable now field, so each step sets the clock exactly. rules builds an AdRulesImpl for a given
 * user group and set of ad formats. The first test checks the first-show delay and the per-window
 * show limits. The second checks formats that are disabled or missing, a holdout user, and having
 * no format rules at all.
 */
package com.garsavan

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.backend.model.AdFormatRules
import com.garsavan.ads.internal.backend.model.AdFormats
import com.garsavan.ads.internal.backend.model.AdLimit
import com.garsavan.ads.internal.backend.model.TimeUnit
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.ads.internal.service.AdRulesImpl
import com.garsavan.internal.initialization.InitializationResponse
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.service.TimeProvider
import org.junit.Assert.assertEquals
import org.junit.Test

class AdRulesTest {
    /**
     * Milliseconds the stub clock returns; tests move it by assigning to it.
     */
    private var now = 0L
    private val time = object : TimeProvider {
        override fun currentTimeMillis() = now
    }

    private fun rules(group: GarsavanUserGroup, formats: AdFormats?) = AdRulesImpl(object : ConfigRepository {
        override val initializationResponse = InitializationResponse(group, emptyList())
        override val adFormats = formats
        override var isRewardedInterstitialFallbackEnabled = false
        override suspend fun fetchAdUnitIds(adFormatType: GarsavanAdFormatType, requestId: String) = Result.success(emptyList<ApplovinAdUnit>())
        override suspend fun initializeGarsavan() = Result.success(initializationResponse)
        override fun getLowCpmShowPercentage(adFormatType: GarsavanAdFormatType) = 0f
    }, time)

    @Test
    fun firstShowDelayAndLimitsPerWindowHoldBackShows() {
        // AdLimit takes amount, limit and unit, so this allows at most 2 shows per 1 minute and 3
        // per 1 hour, with the first show allowed 30 s in.
        val interstitial = AdFormatRules(true, 30, listOf(AdLimit(1, 2, TimeUnit.MINUTE), AdLimit(1, 3, TimeUnit.HOUR)))
        val rules = rules(GarsavanUserGroup.TRIAL, AdFormats(interstitial = interstitial))
        val allowed = { rules.canShowAd(GarsavanAdFormatType.INTER) }

        // The clock is 0 when the rules are built. At 29,999 ms the clock is one millisecond short
        // of the 30 s delay, and at 30,000 ms the delay is met.
        now = 29_999
        assertEquals(false, allowed())
        now = 30_000
        assertEquals(true, allowed())
        rules.logAdShown(GarsavanAdFormatType.INTER)
        rules.logAdShown(GarsavanAdFormatType.INTER)
        assertEquals("two shows in the minute", false, allowed())
        // At 90,001 ms the two shows logged at 30,000 fall outside the one-minute window but still
        // count for the hour, so a third show fills the hour's limit of 3.
        now += 60_001
        assertEquals(true, allowed())
        rules.logAdShown(GarsavanAdFormatType.INTER)
        assertEquals("three shows in the hour", false, allowed())
        // At 3,690,001 ms, all three shows, logged at 30,000 and 90,001 ms, lie outside the hour
        // window.
        now += 3_600_000
        assertEquals(true, allowed())
    }

    @Test
    fun formatsThatAreOffOrMissingAreNotShownUnlessHoldoutOrUnconfigured() {
        val rules = rules(GarsavanUserGroup.TRIAL, AdFormats(interstitial = AdFormatRules(false, 0, emptyList())))
        // An interstitial with enabled false is refused. Rewarded is absent from AdFormats, so it
        // is refused too.
        assertEquals(false, rules.canShowAd(GarsavanAdFormatType.INTER))
        assertEquals(false, rules.canShowAd(GarsavanAdFormatType.REWARD))
        // A HOLDOUT user may show even when the format has no rules. With no AdFormats at all, a
        // TRIAL user may show as well.
        assertEquals(true, rules(GarsavanUserGroup.HOLDOUT, AdFormats()).canShowAd(GarsavanAdFormatType.INTER))
        assertEquals(true, rules(GarsavanUserGroup.TRIAL, null).canShowAd(GarsavanAdFormatType.REWARD))
    }
}

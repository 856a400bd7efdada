/*
 * Loads and shows AppLovin MAX interstitial and rewarded ads, keeping one reusable ad object per
 * ad unit ID in two synchronized maps, one per format. loadAdParallel records the caller's ad unit
 * order for the format, creates or reuses instances through createAdInstances, starts async loads
 * for those not yet ready, and returns a ready ad at once if one exists, else the first async load
 * that succeeds. showAd later picks among ready instances: by a configured chance the lowest-CPM
 * Google ad, otherwise the highest CPM, and rewarded requests can also draw on ready
 * interstitials. The stored order lists break ties when revenue is missing, so they reflect
 * whichever load call ran last. Banner and MREC formats throw.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import java.util.Collections
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge

/**
 * Members of SequentialFullscreenAdapter not overridden here are forwarded to the
 * sequentialFullscreenAdapter passed in.
 */
internal class FullscreenAdapterImpl(
    private val scope: CoroutineScope,
    private val configRepository: ConfigRepository,
    private val uniqueIdGenerator: UniqueIdGenerator,
    sequentialFullscreenAdapter: SequentialFullscreenAdapter,
) : FullscreenAdapter, SequentialFullscreenAdapter by sequentialFullscreenAdapter {
    /**
     * Read only when an instance is first created in createOrGetAdInstance, so adding an ID after
     * its instance exists does not change that instance.
     */
    @Volatile
    private var autoRetryDisabledAdUnitIds = emptyList<String>()

    /**
     * Read from config on every access, so a change affects the next interstitial created and the
     * next isAdReady or showAd call.
     */
    private val isRewardedToInterstitialFallbackEnabled: Boolean
        get() = configRepository.isRewardedInterstitialFallbackEnabled

    /**
     * Instances live here across load calls and are never removed in this class;
     * Collections.synchronizedMap serializes single get and put calls from different threads.
     */
    val interstitialInstances =
        Collections.synchronizedMap<String, ApplovinAd>(mutableMapOf())
    val rewardedInstances =
        Collections.synchronizedMap<String, ApplovinAd>(mutableMapOf())

    /**
     * Ad unit order from the latest INTER load, used by findHighestCpmAd as the tie-break when
     * revenue is missing.
     */
    @Volatile
    private var interstitialAdUnitOrderList: List<String> = emptyList()

    @Volatile
    private var rewardedAdUnitOrderList: List<String> = emptyList()

    override fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>) {
        // Builds a new list and swaps the reference rather than mutating in place, so readers see
        // either the old or the new whole list; duplicate IDs are kept, which does not affect the
        // membership check.
        autoRetryDisabledAdUnitIds += adUnits.toList()
    }

    override suspend fun loadAdParallel(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        isHoldout: Boolean,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit
    ): Result<GarsavanAdInternal> {
        // Stored before any load starts, so a showAd call during loading already ranks by this
        // order.
        val fullscreenAdUnitIdOrderList =
            createAndStoreFallbackAdUnitOrderList(adFormatType, adUnits)

        // Null only when adUnits is empty.
        val adInstances =
            createAdInstances(adUnits, adFormatType, placementFormat, "parallel")
                ?: return Result.failure(FullscreenAdapter.noAdAvailableException)

        // Ads already ready from an earlier load are not reloaded.
        val loadedAds =
            adInstances.filter { it.isReady() }

        // Each not-ready ad starts loading right away in the class scope, not as a child of this
        // call, so these loads keep running and fill the cache even when this function returns
        // early below.
        val adsToBeLoadedDeferred: Map<ApplovinAd, Deferred<ApplovinAd?>> =
            adInstances.filterNot { it.isReady() }.associateWith { ad ->
                scope.async {
                    startLoadingAd(
                        adFormatType = adFormatType,
                        placementFormatType = placementFormat,
                        ad = ad,
                        isHoldout = isHoldout,
                        requestId = requestId,
                        trackAdSequentialCall = trackAdSequentialCall
                    )
                }
            }

        GarsavanLogger.info(TAG, "Ads loaded: $loadedAds")
        GarsavanLogger.info(TAG, "Ads to be loaded: ${adsToBeLoadedDeferred.keys}")

        // A ready ad is returned without waiting for any pending load.
        if (loadedAds.isNotEmpty()) {
            val highestCpmAd =
                findHighestCpmAd(adFormatType, loadedAds, fullscreenAdUnitIdOrderList)
            if (highestCpmAd != null) {
                return Result.success(highestCpmAd)
            }
        }

        // merge collects every await concurrently and firstOrNull takes the first non-null result
        // in completion order, not by CPM: units A failing at 1s, B succeeding at 3s and C
        // succeeding at 2s return C. Stopping collection cancels only the awaits, not the Deferred
        // loads themselves.
        val loadedAd = adsToBeLoadedDeferred
            .map { (_, ad) ->
                flow {
                    emit(ad.await())
                }
            }
            .merge()
            .filterNotNull()
            .firstOrNull()

        // Null when every pending load failed or timed out; with no pending loads the merged flow
        // is empty.
        return if (loadedAd != null) {
            Result.success(loadedAd)
        } else {
            Result.failure(FullscreenAdapter.noAdAvailableException)
        }
    }

    /**
     * Replaces the previous order list for the format; only INTER and REWARD are accepted.
     */
    private fun createAndStoreFallbackAdUnitOrderList(
        adFormatType: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>
    ): List<String> {
        val adUnitIdOrderList = adUnits.map { it.adUnitId }
        when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialAdUnitOrderList = adUnitIdOrderList
            GarsavanAdFormatType.REWARD -> rewardedAdUnitOrderList = adUnitIdOrderList
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> error("${adFormatType.name} ads are not supported as fullscreen ads")
        }
        return adUnitIdOrderList
    }

    /**
     * getOrPut means loadTimeout, requestLevelBidFloor and the auto-retry and fallback flags take
     * effect only when the instance is first created; a later call with another timeout gets the
     * existing instance unchanged.
     */
    private fun createOrGetAdInstance(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        loadTimeout: Duration,
        requestLevelBidFloor: Pair<String, Double>?
    ): ApplovinAd {
        return when (adFormatType) {
            GarsavanAdFormatType.INTER -> {
                interstitialInstances.getOrPut(adUnitId) {
                    val disableAutoRetries = adUnitId in autoRetryDisabledAdUnitIds
                    // The rewarded fallback flag is passed as isRewardOnAdHidden, captured at
                    // creation.
                    ApplovinInterstitialAd(
                        adUnitId = adUnitId,
                        loadTimeout = loadTimeout,
                        disableAutoRetry = disableAutoRetries,
                        isRewardOnAdHidden = isRewardedToInterstitialFallbackEnabled,
                        requestLevelBidFloor = requestLevelBidFloor,
                        adProvider = { MaxInterstitialAd(adUnitId) }
                    )
                }
            }

            GarsavanAdFormatType.REWARD -> {
                rewardedInstances.getOrPut(adUnitId) {
                    val disableAutoRetries = adUnitId in autoRetryDisabledAdUnitIds
                    ApplovinRewardedAd(
                        adUnitId = adUnitId,
                        loadTimeout = loadTimeout,
                        disableAutoRetry = disableAutoRetries,
                        requestLevelBidFloor = requestLevelBidFloor,
                        adProvider = { MaxRewardedAd.getInstance(adUnitId) }
                    )
                }
            }
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> error("${adFormatType.name} ads are not supported as fullscreen ads")
        }
    }

    /**
     * Bounds one load by ad.loadTimeout and reports each outcome (success, failure or timeout)
     * through trackAdSequentialCall once, with a null message only on success; returns the ad on
     * success, otherwise null.
     */
    override suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: ApplovinAd,
        isHoldout: Boolean,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit
    ): ApplovinAd? {
        return try {
            // On expiry withTimeout cancels loadAd and throws TimeoutCancellationException, caught
            // below; cancellation of the calling coroutine is not caught and propagates.
            withTimeout(ad.loadTimeout) {
                // uniqueIdGenerator is called on every attempt and its result passed with the
                // requestId.
                if (ad.loadAd(uniqueIdGenerator(), requestId)) {
                    val loadTime = ad.latency?.toDuration(DurationUnit.MILLISECONDS)
                    val adUnitId = ad.adUnitId
                    // Revenue per impression times 1000 gives CPM, e.g. 0.002 becomes 2.0.
                    val cpm = ad.revenue?.times(1000)
                    GarsavanLogger.info(TAG, "Load success (${loadTime}) ${adFormatType} ad from placement format $placementFormatType with adUnitId: ${adUnitId}, cpm: $cpm")

                    trackAdSequentialCall(ad, placementFormatType, isHoldout, null)

                    ad
                } else {
                    val loadErrorMessage =
                        "Load failed $adFormatType ad from placement format $placementFormatType with adUnitId: ${ad.adUnitId}. Reason: ${ad.loadErrorMsg}"
                    GarsavanLogger.info(TAG, loadErrorMessage)

                    trackAdSequentialCall(ad, placementFormatType, isHoldout, loadErrorMessage)

                    null
                }
            }
        } catch (e: TimeoutCancellationException) {
            val loadErrorMessage =
                "Load timeout (${ad.loadTimeout}) $adFormatType ad with adUnitId: ${ad.adUnitId}"
            GarsavanLogger.info(TAG, loadErrorMessage)

            trackAdSequentialCall(ad, placementFormatType, isHoldout, loadErrorMessage)

            null
        }
    }

    /**
     * With a null adUnitId any ready instance of the format counts, and REWARD falls back to any
     * ready interstitial when the flag is on; with an ID only that format's map is checked and no
     * fallback applies.
     */
    override fun isAdReady(adFormatType: GarsavanAdFormatType, adUnitId: String?): Boolean {
        val result = when (adFormatType) {
            GarsavanAdFormatType.INTER -> {
                if (adUnitId == null) {
                    interstitialInstances.values.firstOrNull { it.isReady() }
                } else {
                    interstitialInstances[adUnitId]?.takeIf { it.isReady() }
                }
            }

            GarsavanAdFormatType.REWARD -> {
                if (adUnitId == null) {
                    rewardedInstances.values.find { it.isReady() } ?: if (
                        isRewardedToInterstitialFallbackEnabled
                    ) {
                        // This fallback does not look at revenue, while showAd's interstitial
                        // fallback requires a known revenue of at least zero.
                        interstitialInstances.values.find { it.isReady() }
                    } else null
                } else {
                    rewardedInstances[adUnitId]?.takeIf { it.isReady() }
                }
            }

            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> error("${adFormatType.name} ads are not supported as fullscreen ads")
        }

        return result != null
    }

    override fun showAd(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?
    ): Flow<ShowEvent> {
        val adToBeShown: ApplovinAd? = when (adFormatType) {
            GarsavanAdFormatType.INTER -> {
                if (adUnitId == null) {
                    val loadedAds = interstitialInstances.values.filter { it.isReady() }
                    // Only considered when no adUnitId is given; a true result skips CPM ranking
                    // entirely.
                    if (shouldShowAdmobLowCpmAd(adFormatType, loadedAds)) {
                        // The lowest-CPM ad, the one shouldShowAdmobLowCpmAd found to be Google's
                        val adAdmob = loadedAds.minByOrNull { it.revenue ?: Double.MAX_VALUE }
                        // Placeholder text used only in the log line.
                        var fallbackAdUnitId = "none available"
                        adAdmob?.adUnitId?.let { fallbackAdUnitId = it }
                        GarsavanLogger.info(
                            TAG,
                            "Fallback ad selected for INTER to be displayed: $fallbackAdUnitId"
                        )
                        adAdmob
                    } else {
                        // Ranks the same ready interstitials, using the order list of the latest
                        // INTER load.
                        val adToBeShown = findHighestCpmAd(
                            adFormatType,
                            loadedAds = interstitialInstances.values.filter { it.isReady() },
                            fallbackOrderList = interstitialAdUnitOrderList
                        )
                        var maxCpmAdUnitId = "none available"
                        adToBeShown?.adUnitId?.let { maxCpmAdUnitId = it }

                        GarsavanLogger.info(
                            TAG,
                            "Highest CPM ad selected for INTER to be displayed: $maxCpmAdUnitId"
                        )
                        adToBeShown
                    }
                } else {
                    // An explicit adUnitId bypasses the chance roll and CPM ranking.
                    interstitialInstances[adUnitId]?.takeIf { it.isReady() }
                }
            }

            GarsavanAdFormatType.REWARD -> {
                if (adUnitId == null) {
                    val loadedAds = rewardedInstances.values.filter { it.isReady() }
                    if (shouldShowAdmobLowCpmAd(adFormatType, loadedAds)) {
                        // The lowest-CPM ad, the one shouldShowAdmobLowCpmAd found to be Google's
                        val adAdmob = loadedAds.minByOrNull { it.revenue ?: Double.MAX_VALUE }
                        var fallbackAdUnitId = "none available"
                        adAdmob?.adUnitId?.let { fallbackAdUnitId = it }
                        GarsavanLogger.info(
                            TAG,
                            "Fallback ad selected for REWARD to be displayed: $fallbackAdUnitId"
                        )
                        adAdmob
                    } else {
                        val loadedRewardedAds = rewardedInstances.values.filter { it.isReady() }
                        val interstitialsEligibleForFallback =
                            if (isRewardedToInterstitialFallbackEnabled) {
                                // Null revenue maps to -1.0 and is excluded, so only interstitials
                                // with known revenue compete; rewarded 0.004 against interstitial
                                // 0.006 shows the interstitial for a REWARD request.
                                interstitialInstances.values.filter {
                                    val cpm = it.revenue ?: -1.0
                                    it.isReady() && cpm >= 0
                                }
                            } else listOf<ApplovinAd>()

                        // Interstitials with revenue exactly 0 pass the filter above but send
                        // findHighestCpmAd into order mode, where interstitial IDs missing from
                        // rewardedAdUnitOrderList rank last.
                        val adToBeShown = findHighestCpmAd(
                            adFormatType,
                            loadedAds = loadedRewardedAds + interstitialsEligibleForFallback,
                            fallbackOrderList = rewardedAdUnitOrderList
                        )
                        var maxCpmAdUnitId = "none available"
                        adToBeShown?.adUnitId?.let { maxCpmAdUnitId = it }

                        GarsavanLogger.info(
                            TAG,
                            "Highest CPM ad selected for REWARD to be displayed: $maxCpmAdUnitId"
                        )
                        adToBeShown
                    }
                } else {
                    // No interstitial fallback when a specific rewarded ad unit is requested.
                    rewardedInstances[adUnitId]?.takeIf { it.isReady() }
                }
            }

            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> error("${adFormatType.name} ads are not supported as fullscreen ads")
        }

        // With no ad to show, execution falls through to the failure flow below.
        adToBeShown?.showAd(activity, placementId, customData)?.let { showFlow ->
            // Reports whether a fullscreen ad is currently on screen
            scope.launch {
                // The waits run in sequence, so true is emitted before waiting for Hidden, and
                // false follows the first Hidden event.
                showFlow.firstOrNull { it is ShowEvent.Success }
                FullscreenAdapter.isAdShowingFlow.emit(true)

                showFlow.firstOrNull { it is ShowEvent.Hidden }
                FullscreenAdapter.isAdShowingFlow.emit(false)
            }
            // The caller receives the same flow this coroutine watches.
            return showFlow
        }

        // Reached when no ready ad matched, including an explicit adUnitId with no ready instance,
        // or when the ad's showAd returned null.
        val errorMessage = "Show error: No loaded $adFormatType ad."
        GarsavanLogger.warn(TAG, errorMessage)
        // A single Failed event carrying an empty ad.
        return flowOf(
            ShowEvent.Failed(GarsavanAdInternal.createEmptyGarsavanAd(), errorMessage)
        )
    }

    /**
     * If any ad lacks positive revenue, CPM is ignored for all of them and the ad with the lowest
     * index in fallbackOrderList wins, unknown IDs last; order [A, B, C] with ready B (0.003) and
     * C (null) returns B. Otherwise the highest revenue wins. An empty list gives null.
     */
    private fun findHighestCpmAd(
        adFormatType: GarsavanAdFormatType,
        loadedAds: List<ApplovinAd>,
        fallbackOrderList: List<String>
    ): ApplovinAd? {
        if (loadedAds.any { it.revenue == null || it.revenue!! <= 0 }) {
            loadedAds.filter { it.revenue == null || it.revenue!! <= 0 }.forEach {
                GarsavanLogger.info(
                    TAG,
                    "Network ${it.networkName} with adUnitId ${it.adUnitId} has no revenue info. Revenue: ${it.revenue}"
                )
            }
            return loadedAds.minByOrNull { ad ->
                fallbackOrderList.indexOf(ad.adUnitId).let { if (it == -1) Int.MAX_VALUE else it }
            }
        }

        // Every revenue here is positive, so the 0.0 default never decides the result.
        val highestCpmAd = loadedAds.maxByOrNull { it.revenue ?: 0.0 }
        // Only logs; the interstitial is still returned for a REWARD request.
        if (highestCpmAd != null
            && adFormatType == GarsavanAdFormatType.REWARD
            && highestCpmAd is ApplovinInterstitialAd
        ) {
            GarsavanLogger.info(
                TAG,
                "Find Highest CPM was called from $adFormatType but returning $highestCpmAd instead, as it has higher CPM"
            )
        }
        return highestCpmAd
    }

    /**
     * Returns null for an empty list so callers can fail early; otherwise one instance per unit in
     * input order, with repeated IDs giving the same instance more than once.
     */
    override fun createAdInstances(
        adUnits: List<ApplovinAdUnit>,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        loadingStrategy: String
    ): List<ApplovinAd>? {
        if (adUnits.isEmpty()) {
            GarsavanLogger.warn(TAG, "No ad units provided for $loadingStrategy loading")
            return null
        }

        GarsavanLogger.info(
            TAG,
            "Loading for $adFormatType from placement format $placementFormat, has started ($loadingStrategy)"
        )

        return adUnits.map { ad ->
            createOrGetAdInstance(
                adFormatType = adFormatType,
                adUnitId = ad.adUnitId,
                loadTimeout = ad.timeoutSecs.seconds,
                requestLevelBidFloor = ad.requestLevelBidFloor
            )
        }
    }

    /**
     * Decides whether to show the lowest-CPM ready ad instead of the best one: false for an empty
     * list, a non-positive configured percentage, or a lowest ad not from Google; otherwise a
     * random float in [0, 1) below the percentage returns true.
     */
    private fun shouldShowAdmobLowCpmAd(
        adFormatType: GarsavanAdFormatType,
        loadedAds: Collection<ApplovinAd>,
    ): Boolean {
        if (loadedAds.isEmpty()) {
            GarsavanLogger.error(
                TAG,
                "shouldShowAdmobLowCpmAd called with empty loadedAds. Returning false"
            )
            return false
        }

        val percentage = configRepository.getLowCpmShowPercentage(adFormatType)
        // The percentage acts as a fraction: since the roll is below 1, a value of 1 or more
        // always returns true.
        if (percentage <= 0f) return false

        // Null revenue counts as Double.MAX_VALUE, so an ad without revenue is lowest only when
        // every ad lacks revenue; minBy cannot throw here because empty input returned above.
        val minCpmAd = loadedAds.minBy {
            it.revenue ?: Double.MAX_VALUE
        }

        // Case-insensitive substring match; a null networkName counts as not Google.
        val isMinCpmAdGoogle = minCpmAd.networkName?.contains(GOOGLE_NETWORK_NAME, ignoreCase = true) == true
        if (!isMinCpmAdGoogle) {
            GarsavanLogger.info(
                TAG,
                "Skipping die roll for $adFormatType: lowest CPM ad is not from Google"
            )
            return false
        }

        // With percentage 0.2, a roll of 0.13 returns true and 0.57 returns false.
        val dieRoll = Random.nextFloat()
        val showLowEcpmAd = dieRoll < percentage

        GarsavanLogger.info(
            TAG,
            "Die roll for $adFormatType: percentage=$percentage, random=$dieRoll, showFallback=$showLowEcpmAd"
        )
        return showLowEcpmAd
    }

    companion object {
        private const val TAG = "FullscreenAdapter"
        private const val GOOGLE_NETWORK_NAME = "Google"
    }
}

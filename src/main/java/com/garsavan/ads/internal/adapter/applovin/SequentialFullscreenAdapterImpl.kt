/*
 * Loads fullscreen ads from a ranked list of units, where the first unit is the high-value one and
 * the last is the fallback, and returns up to two loaded ads. The public load stops any earlier
 * retry job and rewrites each unit's timeout. It then hands off to a core routine, which loads the
 * remaining units one after another while the high unit loads in the background in the scope. When
 * only a lower unit fills, a retry job reruns the core up to four times to get the high unit. The
 * retry job is shared state: it is cancelled whenever an ad starts showing and before every new
 * load.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.internal.util.GarsavanLogger
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Work launched here runs in the injected scope, so cancelling that scope stops the background
 * high-ad loads, the retries and the ad-showing watcher.
 */
internal class SequentialFullscreenAdapterImpl(
    private val scope: CoroutineScope
) : SequentialFullscreenAdapter {

    @Volatile
    internal var highAdRetryJob: Job? = null

    /**
     * Watches the shared showing flow for as long as the scope lives; each true value cancels the
     * retry, so the high unit is not reloaded while an ad is on screen.
     */
    init {
        FullscreenAdapter.isAdShowingFlow
            .filter { it }
            .onEach {
                GarsavanLogger.info(TAG, "Ad is being shown, cancelling high ad retry job if active")
                cancelHighAdRetryJob()
            }
            .launchIn(scope)
    }

    override suspend fun loadAdSequential(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        createAdInstances: (List<ApplovinAdUnit>, GarsavanAdFormatType, GarsavanAdFormatType, String) -> List<ApplovinAd>?,
        startLoadingAd: suspend (GarsavanAdFormatType, GarsavanAdFormatType, ApplovinAd, Boolean, String, (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit) -> ApplovinAd?
    ): Result<List<GarsavanAdInternal>> {
        // Joining waits for the cancelled retry to finish, so its core run cannot overlap with the
        // load that starts below; with no active retry the join is skipped.
        cancelHighAdRetryJob()?.join()

        // The last unit is the fallback and gets the longer timeout
        val adaptedUnits = adUnits.mapIndexed { index, unit ->
            unit.copy(
                timeoutSecs = if (index == adUnits.lastIndex) FALLBACK_AD_TIMEOUT.inWholeSeconds
                else HIGH_AD_TIMEOUT.inWholeSeconds
            )
        }

        // With units [A, B, C], A and B get 30 s, C gets 120 s, and A is the high unit. With one
        // unit [X], X gets 120 s as the last index and no high unit is set, so no retry can start.
        val highAdUnitId = if (adaptedUnits.size >= 2) adaptedUnits.first().adUnitId else null

        GarsavanLogger.info(TAG, "Starting sequential load for $adFormatType from placement $placementFormat with ${adaptedUnits.size} ad units")
        adaptedUnits.forEachIndexed { index, unit ->
            GarsavanLogger.info(TAG, "  Ad unit[$index]: ${unit.adUnitId} (timeout: ${unit.timeoutSecs}s)")
        }

        return loadAdSequential(adFormatType, placementFormat, adaptedUnits, highAdUnitId, requestId, trackAdSequentialCall, createAdInstances, startLoadingAd)
    }

    /**
     * Turns the core outcome into the caller's result: successes pass through unchanged in every
     * branch, and the only side effect is launching the retry when the high unit is missing.
     */
    private suspend fun loadAdSequential(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        highAdUnitId: String?,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        createAdInstances: (List<ApplovinAdUnit>, GarsavanAdFormatType, GarsavanAdFormatType, String) -> List<ApplovinAd>?,
        startLoadingAd: suspend (GarsavanAdFormatType, GarsavanAdFormatType, ApplovinAd, Boolean, String, (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit) -> ApplovinAd?
    ): Result<List<GarsavanAdInternal>> = loadAdSequentialCore(
        adFormatType, placementFormat, adUnits, requestId, trackAdSequentialCall, createAdInstances, startLoadingAd
    ).fold(
        onSuccess = { result ->
            GarsavanLogger.info(TAG, "Sequential load for $adFormatType from placement $placementFormat completed with ${result.size} ads loaded:")
            result.forEach { ad ->
                GarsavanLogger.info(TAG, "  Loaded: ${ad.adUnitId} (CPM: ${ad.revenue?.times(1000)})")
            }
            if (result.size >= 2) {
                GarsavanLogger.info(TAG, "Both ads loaded! Returning high CPM ad: ${result.first().adUnitId}")
                Result.success(result)
            } else {
                // Reached with exactly one ad. It is the high one only when the chain failed and
                // the joined high load filled, for example units [A, B] where B fails and A loads.
                val highAdFilled = result.find { it.adUnitId == highAdUnitId }
                if (highAdFilled != null) {
                    GarsavanLogger.info(TAG, "Only high ad loaded: ${highAdFilled.adUnitId} - returning it immediately")
                    Result.success(result)
                } else {
                    GarsavanLogger.info(TAG, "Only fallback ad loaded: ${result.first().adUnitId}")
                    // highAdUnitId is null for a single unit, so a one-unit list never retries.
                    // The new job overwrites the field without cancelling here, because the public
                    // load already cancelled any active one.
                    if (highAdUnitId != null) {
                        GarsavanLogger.info(TAG, "Starting background retry for high ad unit: $highAdUnitId")
                        highAdRetryJob = scope.launch {
                            loadHighAdWithRetry(adFormatType, placementFormat, adUnits, requestId, trackAdSequentialCall, createAdInstances, startLoadingAd)
                        }
                    }
                    Result.success(result)
                }
            }
        },
        onFailure = { e ->
            GarsavanLogger.warn(TAG, "Sequential load for $adFormatType from placement $placementFormat failed completely: ${e.message}")
            Result.failure(e)
        }
    )

    /**
     * Returns the job only when it was still active and has just been cancelled, letting the
     * caller join it; a finished or absent job yields null.
     */
    private fun cancelHighAdRetryJob(): Job? {
        val job = highAdRetryJob
        if (job != null && job.isActive) {
            GarsavanLogger.info(TAG, "Cancelling existing high ad retry job for new load request")
            job.cancel()
            return job
        }
        return null
    }

    /**
     * Creates instances through the callback on each run, blocks on the lower units, and decides
     * whether to wait for the high unit. A success lists the high ad first when it is ready, then
     * the chain's ad, so it holds one or two ads.
     */
    private suspend fun loadAdSequentialCore(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        createAdInstances: (List<ApplovinAdUnit>, GarsavanAdFormatType, GarsavanAdFormatType, String) -> List<ApplovinAd>?,
        startLoadingAd: suspend (GarsavanAdFormatType, GarsavanAdFormatType, ApplovinAd, Boolean, String, (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit) -> ApplovinAd?
    ): Result<List<GarsavanAdInternal>> {
        // A null list from the factory fails straight away with the shared no-ad exception, before
        // any load starts.
        val allAdInstances = createAdInstances(adUnits, adFormatType, placementFormat, "sequential")
            ?: return Result.failure(FullscreenAdapter.noAdAvailableException)

        val fallbackAd = allAdInstances.last()
        // Index 0 is the high ad only with two or more instances; with one instance that instance
        // is both the chain and the fallback.
        val highCpmAd = if (allAdInstances.size >= 2) allAdInstances.getOrNull(0) else null

        // The units after the high one load one after another until one fills; the fallback is the
        // last of them. A single unit is its own chain.
        val loadedAd = allAdInstances.drop(1).ifEmpty { allAdInstances }
            .firstNotNullOfOrNull { loadAdIfNeeded(it, adFormatType, placementFormat, requestId, trackAdSequentialCall, startLoadingAd) }
        // Starts only after the blocking loads return, and only if the high ad is not
        // already ready. If the fallback loaded, this job is not awaited and keeps running in the
        // background.
        val highAdLoadJob = highCpmAd?.takeIf { !it.isReady() }?.let { startBackgroundLoad(it, adFormatType, placementFormat, requestId, trackAdSequentialCall, startLoadingAd) }
        // Waiting happens only when the chain produced nothing, so the high ad is the last chance
        // for this call; when the chain filled, the call returns without waiting for it.
        if (loadedAd == null && highAdLoadJob != null) {
            GarsavanLogger.info(TAG, "Fallback ad load failed, awaiting for high ad unit to finish")
            highAdLoadJob.join()
        }

        val results = mutableListOf<ApplovinAd>()
        // Readiness is checked at this point. A high ad that was ready before the call, or that
        // filled while joined, is included; one still loading in the background is not.
        if (highCpmAd?.takeIf { it.isReady() } != null) {
            GarsavanLogger.info(TAG, "Adding high ad to results: ${highCpmAd.adUnitId}")
            results.add(highCpmAd)
        }
        if (loadedAd != null) {
            GarsavanLogger.info(TAG, "Adding fallback ad to results: ${loadedAd.adUnitId}")
            results.add(loadedAd)
        }

        return if (results.isNotEmpty()) {
            Result.success(results.toList())
        } else {
            GarsavanLogger.warn(TAG, "No ads loaded. Tried to load ${allAdInstances.size} but all failed")
            // The failure carries the fallback's load error message, even when the other units
            // failed too.
            Result.failure(Exception(fallbackAd.loadErrorMsg))
        }
    }

    /**
     * Returns an instance that is already ready without reloading it; otherwise suspends on the
     * supplied loader, and a null result moves the chain on to the next unit.
     */
    private suspend fun loadAdIfNeeded(
        ad: ApplovinAd,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        startLoadingAd: suspend (GarsavanAdFormatType, GarsavanAdFormatType, ApplovinAd, Boolean, String, (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit) -> ApplovinAd?
    ): ApplovinAd? = when {
        ad.isReady() -> {
            GarsavanLogger.info(TAG, "Ad already ready: ${ad.adUnitId}")
            ad
        }

        else -> {
            GarsavanLogger.info(TAG, "Starting blocking load for ad: ${ad.adUnitId}")
            startLoadingAd(adFormatType, placementFormat, ad, false, requestId, trackAdSequentialCall)
        }
    }

    /**
     * Launches the load in the scope and returns at once; the core joins the returned job only
     * when the chain fails.
     */
    private fun startBackgroundLoad(
        ad: ApplovinAd,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        startLoadingAd: suspend (GarsavanAdFormatType, GarsavanAdFormatType, ApplovinAd, Boolean, String, (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit) -> ApplovinAd?
    ): Job {
        return scope.launch {
            GarsavanLogger.info(TAG, "Starting background load for high ad: ${ad.adUnitId}")
            startLoadingAd(adFormatType, placementFormat, ad, false, requestId, trackAdSequentialCall)
        }
    }

    /**
     * Each attempt waits 10 s before rerunning the whole core, so four attempts span at least 40
     * s. An attempt succeeds only if the first unit's id appears in the result; a failed result,
     * or one without that id, counts as a miss. Cancelling the job makes the delay throw, which
     * ends the loop.
     */
    private suspend fun loadHighAdWithRetry(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        createAdInstances: (List<ApplovinAdUnit>, GarsavanAdFormatType, GarsavanAdFormatType, String) -> List<ApplovinAd>?,
        startLoadingAd: suspend (GarsavanAdFormatType, GarsavanAdFormatType, ApplovinAd, Boolean, String, (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit) -> ApplovinAd?
    ) {
        repeat(MAX_RETRY_COUNT) { retry ->
            GarsavanLogger.info(TAG, "High ad retry attempt ${retry + 1}/$MAX_RETRY_COUNT - waiting ${RETRY_DELAY.inWholeSeconds}s...")
            delay(RETRY_DELAY)

            val result = loadAdSequentialCore(
                adFormatType, placementFormat, adUnits, requestId, trackAdSequentialCall, createAdInstances, startLoadingAd
            )

            val highUnitId = adUnits.first().adUnitId
            val highAdLoaded = result.getOrNull()?.any { it.adUnitId == highUnitId } == true

            if (highAdLoaded) {
                GarsavanLogger.info(TAG, "High ad unit $highUnitId loaded successfully on retry ${retry + 1}")
                return
            }
            GarsavanLogger.info(TAG, "High ad unit $highUnitId failed on retry ${retry + 1}")
        }
    }

    companion object {
        private const val TAG = "SequentialFullscreenAdapter"
        /**
         * MAX_RETRY_COUNT and RETRY_DELAY govern the background retry; the two timeouts are
         * written onto the units by the public load before any loading.
         */
        private const val MAX_RETRY_COUNT = 4
        private val RETRY_DELAY = 10.seconds
        private val HIGH_AD_TIMEOUT = 30.seconds
        private val FALLBACK_AD_TIMEOUT = 120.seconds
    }
}

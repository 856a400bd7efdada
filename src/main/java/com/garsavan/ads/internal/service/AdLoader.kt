/*
 * Fetches the ad unit ids for one ad format in the background, then loads a fullscreen ad through
 * the adapter and turns the result into a LoadEvent. init starts the fetch and stores its Job.
 * loadGarsavan waits on that Job, then uses either the fetched units or a single fallback unit
 * built from the publisher's id. loadAd picks the parallel or the sequential adapter path from the
 * initialization response, and holdout loads always take the parallel path. Each sequential-call
 * report from the adapter is tracked on the shared scope, and init must run before loadGarsavan.
 */
package com.garsavan.ads.internal.service

import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.adapter.applovin.FullscreenAdapter
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.ads.internal.repository.trackSequentialCall
import com.garsavan.internal.initialization.InitializationResponse
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger

import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class AdLoader(
    private val scope: CoroutineScope,
    private val configRepository: ConfigRepository,
    private val eventRepository: EventRepository,
    private val fullscreenAdapter: FullscreenAdapter,
    private val adFormatType: GarsavanAdFormatType,
    private val uniqueIdGenerator: UniqueIdGenerator
) {
    /**
     * Marked volatile so that a Job stored by init is visible to loadGarsavan callers on other
     * threads.
     */
    @Volatile
    private var fetchAdUnitIdsJob: Job? = null

    /**
     * Stays null until the fetch succeeds, so loadGarsavan treats null as "use the fallback unit".
     */
    var requestIdWithAdUnitIds: Pair<String, List<ApplovinAdUnit>>? = null
        private set

    /**
     * The list of AdUnitIds that will be loaded sequentially without parallel loading.
     * Filled after the ad unit ids have been fetched successfully in [init].
     */
    private val _sequentialLoadingB2BAdUnits: MutableList<String> = mutableListOf()

    /**
     * Returns a snapshot copy, so callers never see or change the internal list.
     */
    val sequentialLoadingB2BAdUnits: List<String>
        get() = _sequentialLoadingB2BAdUnits.toList()

    fun init(response: InitializationResponse): Job = scope.launch {
        val requestId = uniqueIdGenerator()
        configRepository.fetchAdUnitIds(adFormatType, requestId)
            .onSuccess { adUnits ->
                GarsavanLogger.info(
                    TAG,
                    "AdUnitIds to be used for fetching $adFormatType $adUnits with requestId $requestId"
                )

                requestIdWithAdUnitIds = requestId to adUnits
                // For units A, B and C with parallel loading off, A and B are recorded and C, the
                // last one, is not; a single unit adds nothing.
                if (!response.isParallelLoading && adUnits.size > 1) {
                    adUnits
                        .dropLast(1)
                        .forEach { adUnit ->
                            _sequentialLoadingB2BAdUnits.add(adUnit.adUnitId)
                        }
                }
            }
    }.also { job ->
        fetchAdUnitIdsJob = job
    }

    suspend fun loadGarsavan(
        placementFormat: GarsavanAdFormatType,
        fallbackAdUnitId: String
    ): LoadEvent {
        // Throws IllegalStateException when init has not stored a Job yet.
        val job = checkNotNull(fetchAdUnitIdsJob) { "`AdLoader.init()` was not called" }

        if (job.isActive) {
            GarsavanLogger.info(
                TAG,
                "AdUnitIds for $adFormatType are still being fetched, waiting..."
            )

            // join returns whether the fetch succeeded or failed; after a failure
            // requestIdWithAdUnitIds is still null and the fallback below is used.
            job.join()
        }

        val (requestId, adUnits) = requestIdWithAdUnitIds ?: run {
            GarsavanLogger.info(
                TAG,
                "RequestIdWithAdUnitIds is null, falling back to " +
                        "publisher-provided ad unit ID $adFormatType $fallbackAdUnitId"
            )

            // The fallback gets a fresh request id and one unit whose timeout is HOLDOUT_TIMEOUT
            // in whole seconds, 300, with the remaining fields null or zero.
            uniqueIdGenerator() to listOf(
                ApplovinAdUnit(
                    fallbackAdUnitId,
                    HOLDOUT_TIMEOUT.inWholeSeconds,
                    null,
                    0.0,
                    0.0f
                )
            )
        }

        return loadAd(adUnits, placementFormat, requestId, false)
    }

    /**
     * Loads one given unit under a caller-supplied request id; passing isHoldout as true makes
     * loadAd use the parallel path whatever the config says.
     */
    suspend fun loadHoldout(adUnitId: String, requestId: String): LoadEvent =
        loadAd(
            listOf(ApplovinAdUnit(adUnitId, HOLDOUT_TIMEOUT.inWholeSeconds, null, 0.0, 0.0f)),
            adFormatType,
            requestId,
            true
        )

    private suspend fun loadAd(
        adUnits: List<ApplovinAdUnit>,
        placementFormat: GarsavanAdFormatType,
        requestId: String,
        isHoldout: Boolean
    ): LoadEvent {
        val response = configRepository.initializationResponse
        // When no initialization response is available yet, parallel loading is assumed.
        val isParallelLoading = response?.isParallelLoading ?: true
        return if (isParallelLoading || isHoldout) {
            // A failure becomes NoFill with the error message, or "Unknown error" when it has
            // none; only holdout loads report an ad unit id, taken from the first unit.
            fullscreenAdapter
                .loadAdParallel(
                    adFormatType,
                    placementFormat,
                    adUnits,
                    requestId,
                    isHoldout,
                    ::trackAdSequentialCall
                )
                .fold(
                    onSuccess = { ad ->
                        LoadEvent.Success(
                            garsavanAd = ad.toGarsavanAd()
                        )
                    },
                    onFailure = { error ->
                        LoadEvent.NoFill(
                            garsavanAdError = GarsavanAdError(
                                message = error.message ?: "Unknown error",
                                adUnitId = if (isHoldout) adUnits.firstOrNull()?.adUnitId else null
                            )
                        )
                    }
                )
        } else {
            // The sequential path gets the adapter's own instance-creation and load-start
            // functions, and on success only the first ad in the returned list is wrapped.
            fullscreenAdapter.loadAdSequential(
                adFormatType = adFormatType,
                placementFormat = placementFormat,
                adUnits = adUnits,
                requestId = requestId,
                trackAdSequentialCall = ::trackAdSequentialCall,
                createAdInstances = fullscreenAdapter::createAdInstances,
                startLoadingAd = fullscreenAdapter::startLoadingAd
            )
                .fold(
                    onSuccess = { ad ->
                        LoadEvent.Success(
                            garsavanAd = ad.first().toGarsavanAd()
                        )
                    },
                    onFailure = { error ->
                        LoadEvent.NoFill(
                            garsavanAdError = GarsavanAdError(
                                message = error.message ?: "Unknown error",
                                adUnitId = null
                            )
                        )
                    }
                )
        }
    }

    /**
     * Both adapter paths call this back; launching on scope lets the adapter go on without waiting
     * for tracking. A null or blank loadFailMessage counts as filled.
     */
    private fun trackAdSequentialCall(
        ad: GarsavanAdInternal,
        placementFormat: GarsavanAdFormatType,
        isHoldout: Boolean,
        loadFailMessage: String?
    ) {
        scope.launch {
            eventRepository.trackSequentialCall(
                requestId = ad.requestId,
                adLoadId = ad.adLoadId,
                placementTag = ad.placementTag,
                adFormat = ad.adFormat,
                adSource = ad.networkName,
                cpmFloorAdUnitId = ad.adUnitId,
                isFilled = loadFailMessage.isNullOrBlank(),
                unfilledReason = loadFailMessage,
                winningBidValue = ad.revenue,
                creativeId = ad.creativeId,
                isHoldout = isHoldout,
                isInitSuccess = GarsavanSdk.isGarsavanInitialized,
                latencyMillis = ad.latency,
                placementFormat = placementFormat.name
            )
        }
    }

    companion object {
        private const val TAG = "AdLoader"
        /**
         * Used in both the fallback and the holdout unit, where it becomes 300 seconds.
         */
        private val HOLDOUT_TIMEOUT = 5.minutes
    }
}

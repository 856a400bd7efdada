/*
 * Runs interstitial, rewarded, banner and MREC ads through an AppLovin MAX adapter. `initialize`
 * picks the ad units whose B2B is disabled and then starts the AppLovin SDK. Load calls start one
 * coroutine job per fullscreen format and post the result through a Handler. Show calls collect an
 * adapter Flow of ShowEvents into callbacks, and the internal onAd* methods record click, revenue,
 * hidden and show-failure events. Each load, show and readiness check first tests the AppLovin
 * initialization state and fails early while it is false. Holdout users load with a session-wide
 * request id, and only holdout show and readiness calls pass the caller's ad unit id to the
 * adapter.
 */
package com.garsavan.ads.internal

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.adapter.applovin.ApplovinAdView
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.internal.adapter.applovin.FullscreenAdapter
import com.garsavan.ads.internal.repository.trackAdClicked
import com.garsavan.ads.internal.repository.trackAdHidden
import com.garsavan.ads.internal.repository.trackAdRevenue
import com.garsavan.ads.internal.repository.trackAdShowFailed
import com.garsavan.ads.internal.service.AdLoader
import com.garsavan.ads.internal.service.AdRules
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.initialization.InitializationResponse
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import com.garsavan.isHoldout
import com.garsavan.isTrial
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge

internal class GarsavanAdsImpl(
  private val context: Context,
  override val max: GarsavanApplovinFunctions,
  val scope: CoroutineScope,
  val eventRepository: EventRepository,
  private val applovinInitializer: ApplovinInitializer,
  val adRules: AdRules,
  private val fullscreenAdapter: FullscreenAdapter,
  val interstitialAdLoader: AdLoader,
  private val rewardedAdLoader: AdLoader,
  private val uniqueIdGenerator: UniqueIdGenerator,
  private val configRepository: ConfigRepository,
  private val mediationInfo: GarsavanMediationInfo,
) : GarsavanAdsInternal {

  private var interstitialLoadJob: Job? = null
  private var rewardedLoadJob: Job? = null

  /**
   * Read anew on each access, so it follows the latest initialization response and is null until
   * one is stored.
   */
  private val userGroup: GarsavanUserGroup?
    get() = configRepository.initializationResponse?.userGroup
  /**
   * Kotlin's default lazy is synchronized, so one id is generated per instance even under
   * concurrent first access. Every banner, MREC and holdout load then shares that id.
   */
  private val requestIdForHoldoutOrBanner: String by lazy {
    val id = uniqueIdGenerator()
    GarsavanLogger.info(TAG, "Generating session request id for holdout/banner: $id")
    id
  }

  /**
   * Runs the trial-group loaders when needed, then always starts the AppLovin SDK, even when
   * initialization failed.
   */
  override suspend fun initialize(
    initializationResult: Result<InitializationResponse>,
    userId: String
  ) {
    // Non-empty only when initialization succeeded and the user group is trial; otherwise the SDK
    // starts with an empty list and no auto-retry is configured.
    val b2bDisabledAdUnits =
      if (initializationResult.isSuccess) {
        val initializationResponse = initializationResult.getOrThrow()
        if (initializationResponse.userGroup.isTrial) {
          // Both loaders start right away; their Jobs are kept so the sequential branch can wait
          // on them.
          val loaders =
            listOf(
              interstitialAdLoader.init(initializationResponse),
              rewardedAdLoader.init(initializationResponse)
            )
          // For example, in sequential mode interstitial units [a, b] and rewarded units [b, c]
          // give [a, b, c]. The SDK start below is then delayed until both loader jobs finish.
          val adUnits =
            if (initializationResponse.isParallelLoading) {
              // initializationResponse.applovinAdUnitsToDisableB2B will auto retry for Applovin Adapter
              initializationResponse.applovinAdUnitsToDisableB2B
            } else {
              // Wait for all the ads to complete sequential loading while processing
              loaders.joinAll()
              // Collect the B2B ad units used by sequential loading
              (interstitialAdLoader.sequentialLoadingB2BAdUnits +
                  rewardedAdLoader.sequentialLoadingB2BAdUnits)
                // Remove duplicates
                .distinct()
            }
          // Runs before initializeSdk, so retry settings exist before the SDK starts.
          fullscreenAdapter.configureApplovinAutoRetryForAdUnitIds(adUnits)
          adUnits
        } else emptyList<String>()
      } else emptyList<String>()

    applovinInitializer.initializeSdk(mediationInfo.key, b2bDisabledAdUnits, userId)
  }

  /**
   * Shares this object's monitor with the load methods, so view creation and load calls never
   * overlap.
   */
  @Synchronized
  override fun createBannerAdView(adUnitId: String): GarsavanAdView {
    val adFormat = GarsavanAdFormatType.BANNER
    val isAdaptive = true
    // The tracker gets lambdas, so it reads initialization and holdout state when an event fires
    // rather than when the view is built.
    val eventTracker =
      AdViewEventTracker(
        eventRepository,
        scope,
        requestIdForHoldoutOrBanner,
        { GarsavanSdk.isGarsavanInitialized },
        { userGroup.isHoldout },
        adFormat
      )
    // A banner is adaptive (anchored). The MREC view below passes false.
    return ApplovinAdView(
      context = context,
      adUnitId = adUnitId,
      adFormat = adFormat,
      isAdaptive = isAdaptive,
      eventTracker = eventTracker,
      uniqueIdGenerator = uniqueIdGenerator,
      handler = AndroidHandler.createHandler(),
      applovinAdViewProvider = { adUnitId, config -> MaxAdView(adUnitId, MaxAdFormat.BANNER, config) }
    )
  }

  /**
   * Identical to the banner path except for the MREC format and the non-adaptive flag; it also
   * shares the session request id.
   */
  @Synchronized
  override fun createMrecAdView(adUnitId: String): GarsavanAdView {
    val adFormat = GarsavanAdFormatType.MREC
    val isAdaptive = false
    val eventTracker =
      AdViewEventTracker(
        eventRepository,
        scope,
        requestIdForHoldoutOrBanner,
        { GarsavanSdk.isGarsavanInitialized },
        { userGroup.isHoldout },
        adFormat
      )
    return ApplovinAdView(
      context = context,
      adUnitId = adUnitId,
      adFormat = adFormat,
      isAdaptive = isAdaptive,
      eventTracker = eventTracker,
      uniqueIdGenerator = uniqueIdGenerator,
      handler = AndroidHandler.createHandler(),
      applovinAdViewProvider = { adUnitId, config -> MaxAdView(adUnitId, MaxAdFormat.MREC, config) }
    )
  }

  /**
   * Order matters: the initialization check runs first, and its failure reaches the callback
   * synchronously on the caller's thread.
   */
  @Synchronized
  override fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback) {
    val adFormatType = GarsavanAdFormatType.INTER
    val isHoldout = userGroup.isHoldout
    // @Synchronized keeps the active-job check and the assignment of interstitialLoadJob
    // atomic, so concurrent calls cannot start two loads.

    val initializationError =
      checkAndHandleApplovinInitializationError(
        adFormatType,
        isHoldout,
        interstitialSequentialCallTracker(eventRepository)
      )
    // The error carries the ad unit id only for holdout users; others get null.
    if (initializationError != null) {
      callback.onAdLoadFailed(
        GarsavanAdError(initializationError, if (isHoldout) adUnitId else null)
      )
      return
    }
    // A duplicate call while a load runs only logs a warning; its callback is never invoked.
    if (interstitialLoadJob?.isActive == true) {
      GarsavanLogger.warn(TAG, "$adFormatType ad loading already in progress")
      return
    }
    // Created on the caller's thread before launching, so the load result is posted through a
    // handler obtained there.
    val handler = AndroidHandler.createHandler()
    interstitialLoadJob =
      scope.launch {
        val loadEvent =
          if (isHoldout) {
            interstitialAdLoader.loadHoldout(adUnitId, requestIdForHoldoutOrBanner)
          } else {
            interstitialAdLoader.loadGarsavan(adFormatType, adUnitId)
          }
        handleLoadEvent(loadEvent, handler, callback)
      }
  }

  /**
   * Each call gets its own handler and delegates to showAd with the INTER format.
   */
  override fun showInterstitial(
    activity: Activity,
    adUnitId: String,
    placementId: String?,
    customData: String?,
    callback: GarsavanAdsShowCallback
  ) {
    showAd(
      activity = activity,
      adFormatType = GarsavanAdFormatType.INTER,
      handler = AndroidHandler.createHandler(),
      adUnitId = adUnitId,
      placementId = placementId,
      customData = customData,
      callback = callback
    )
  }

  /**
   * No trackers are passed here, so a not-initialized state returns false without recording
   * anything.
   */
  override fun isInterstitialReady(adUnitId: String): Boolean {
    val adFormatType = GarsavanAdFormatType.INTER
    val isHoldout = userGroup.isHoldout

    val initializationError = checkAndHandleApplovinInitializationError(adFormatType, isHoldout)
    if (initializationError != null) {
      return false
    }
    // Capping rules are checked before the adapter is asked, so a capped format reads as not ready
    // even if an ad is loaded.
    if (!adRules.canShowAd(adFormatType)) {
      return false
    }

    return fullscreenAdapter.isAdReady(
      adFormatType,
      if (isHoldout) adUnitId else null,
    )
  }

  /**
   * Mirrors loadInterstitial with its own job field and tracker, plus the interstitial-fallback
   * branch.
   */
  @Synchronized
  override fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback) {
    val adFormatType = GarsavanAdFormatType.REWARD
    val isHoldout = userGroup.isHoldout

    // Check initialization
    val initializationError =
      checkAndHandleApplovinInitializationError(
        adFormatType,
        isHoldout,
        rewardedSequentialCallTracker(eventRepository)
      )
    if (initializationError != null) {
      callback.onAdLoadFailed(
        GarsavanAdError(initializationError, if (isHoldout) adUnitId else null)
      )
      return
    }

    // Atomic check and launch
    if (rewardedLoadJob?.isActive == true) {
      GarsavanLogger.warn(TAG, "$adFormatType ad loading already in progress")
      return
    }

    // The handler is taken before launch, as in loadInterstitial, so the result is posted through
    // it.
    val handler = AndroidHandler.createHandler()
    rewardedLoadJob =
      scope.launch {
        val loadEvent =
          when {
            isHoldout -> rewardedAdLoader.loadHoldout(adUnitId, requestIdForHoldoutOrBanner)
            // The fallback is reached only for non-holdout users, since the holdout branch is
            // tested first.
            configRepository.isRewardedInterstitialFallbackEnabled ->
              loadRewardedWithInterstitialFallback(adFormatType, adUnitId)
            else -> rewardedAdLoader.loadGarsavan(adFormatType, adUnitId)
          }

        // Handle result (success/failure) in unified way
        handleLoadEvent(loadEvent, handler, callback)
      }
  }

  /**
   * Loads a rewarded ad with the rewarded loader and, in parallel, with the interstitial loader
   * as a fallback, both using the same ad format type and ad unit id.
   *
   * Returns the first load event that is a success; if neither load succeeds, the result of the
   * rewarded loader is returned.
   *
   * @param adFormatType The type of ad to load, typically `GarsavanAdFormatType.REWARD`.
   * @param fallbackAdUnitId The ad unit ID used by both loads.
   * @return A `LoadEvent` object that represents the result of the ad loading attempt. It can be
   *   either a success event (`LoadEvent.Success`) containing the loaded ad data or a failure
   *   event (`LoadEvent.NoFill`) with an error message.
   */
  private suspend fun loadRewardedWithInterstitialFallback(
    adFormatType: GarsavanAdFormatType,
    fallbackAdUnitId: String
  ): LoadEvent {
    // Both loads run as async children of scope, not of rewardedLoadJob. Cancelling that job does
    // not stop them, and the slower load keeps running after a winner returns.
    GarsavanLogger.info(
      TAG,
      "loadRewarded called with rewarded interstitial fallback enabled. Will load both rewarded and interstitial"
    )
    // Both loaders load with the same format type and ad unit.
    val rewardedLoadEvent =
      scope.async { rewardedAdLoader.loadGarsavan(adFormatType, fallbackAdUnitId) }
    val interstitialLoadEvent =
      scope.async { interstitialAdLoader.loadGarsavan(adFormatType, fallbackAdUnitId) }
    // For example, if the interstitial succeeds at 1s and the rewarded load fails at 2s, the
    // interstitial Success returns at 1s. If both fail, merge waits for both and the rewarded
    // NoFill is returned.
    return listOf(rewardedLoadEvent, interstitialLoadEvent)
      .map { flow { emit(it.await()) } }
      .merge()
      .firstOrNull { it is LoadEvent.Success }
      ?: rewardedLoadEvent.await() // Return default if no Success found
  }

  override fun showRewarded(
    activity: Activity,
    adUnitId: String,
    placementId: String?,
    customData: String?,
    callback: GarsavanAdsShowCallback
  ) {
    showAd(
      activity = activity,
      adFormatType = GarsavanAdFormatType.REWARD,
      handler = AndroidHandler.createHandler(),
      adUnitId = adUnitId,
      placementId = placementId,
      customData = customData,
      callback = callback
    )
  }

  override fun isRewardedReady(adUnitId: String): Boolean {
    val adFormatType = GarsavanAdFormatType.REWARD
    val isHoldout = userGroup.isHoldout
    val initializationError = checkAndHandleApplovinInitializationError(adFormatType, isHoldout)
    if (initializationError != null) {
      return false
    }
    if (!adRules.canShowAd(adFormatType)) {
      return false
    }
    return fullscreenAdapter.isAdReady(adFormatType, if (isHoldout) adUnitId else null)
  }

  /**
   * The when covers both LoadEvent cases; each result is posted to the handler rather than invoked
   * on the coroutine's thread.
   */
  private fun handleLoadEvent(loadEvent: LoadEvent, handler: Handler, callback: GarsavanAdsLoadCallback) {
    when (loadEvent) {
      is LoadEvent.Success -> handler.post { callback.onAdLoadSuccess(loadEvent.garsavanAd) }
      is LoadEvent.NoFill -> handler.post { callback.onAdLoadFailed(loadEvent.garsavanAdError) }
    }
  }

  /**
   * Fire-and-forget: the returned Job is not awaited, and the SDK initialization flag is read when
   * the coroutine runs.
   */
  internal fun onAdClicked(
    garsavanAd: GarsavanAdInternal,
    isHoldout: Boolean
  ) =
    scope.launch {
      eventRepository.trackAdClicked(
        garsavanAd.requestId,
        garsavanAd.adLoadId,
        garsavanAd.placementTag,
        garsavanAd.adUnitId,
        garsavanAd.adFormat,
        garsavanAd.networkName,
        garsavanAd.creativeId,
        isHoldout,
        GarsavanSdk.isGarsavanInitialized
      )
    }

  /**
   * A show is recorded in adRules only here, on a revenue event, before the revenue is tracked.
   */
  internal fun onAdRevenue(
    event: ShowEvent.Revenue,
    adFormatType: GarsavanAdFormatType,
    isHoldout: Boolean
  ) =
    scope.launch {
      val garsavanAd = event.garsavanAd
      adRules.logAdShown(adFormatType)
      eventRepository.trackAdRevenue(
        garsavanAd.requestId,
        garsavanAd.adLoadId,
        garsavanAd.placementTag,
        garsavanAd.adUnitId,
        garsavanAd.adFormat,
        garsavanAd.networkName,
        garsavanAd.revenue,
        garsavanAd.creativeId,
        isHoldout,
        GarsavanSdk.isGarsavanInitialized,
        adFormatType.name
      )
    }

  internal fun onAdHidden(
    garsavanAd: GarsavanAdInternal,
    isHoldout: Boolean
  ) =
    scope.launch {
      eventRepository.trackAdHidden(
        garsavanAd.requestId,
        garsavanAd.adLoadId,
        garsavanAd.placementTag,
        garsavanAd.adUnitId,
        garsavanAd.adFormat,
        garsavanAd.networkName,
        garsavanAd.creativeId,
        isHoldout,
        GarsavanSdk.isGarsavanInitialized
      )
    }

  /**
   * The reason reads e.g. "Show failed for REWARD, Error: <error>". The format name is passed
   * where the other trackers pass garsavanAd.adFormat.
   */
  internal fun onAdShowFailed(
    event: ShowEvent.Failed,
    garsavanAd: GarsavanAdInternal,
    adFormatType: GarsavanAdFormatType,
    isHoldout: Boolean
  ) =
    scope.launch {
      val reason = "Show failed for ${adFormatType.name}, Error: ${event.error}"
      eventRepository.trackAdShowFailed(
        garsavanAd.requestId,
        garsavanAd.adLoadId,
        adFormatType.name,
        garsavanAd.networkName,
        garsavanAd.creativeId,
        isHoldout,
        GarsavanSdk.isGarsavanInitialized,
        reason,
        garsavanAd.adUnitId,
      )
    }

  /**
   * An initialization failure is reported synchronously with an empty ad and is also recorded by
   * the show-failed tracker.
   */
  private fun showAd(
    activity: Activity,
    adFormatType: GarsavanAdFormatType,
    handler: Handler,
    adUnitId: String,
    placementId: String?,
    customData: String?,
    callback: GarsavanAdsShowCallback,
  ) {
    val isHoldout = userGroup.isHoldout

    val initializationError =
      checkAndHandleApplovinInitializationError(
        adFormatType = adFormatType,
        isHoldout = isHoldout,
        trackAdShowFailed = adShowFailedTracker(eventRepository),
      )

    if (initializationError != null) {
      callback.onAdShowFailed(
        garsavanAd = GarsavanAdInternal.createEmptyGarsavanAd(),
        garsavanAdError =
          GarsavanAdError(initializationError, if (isHoldout) adUnitId else null),
      )
      return
    }

    // A capped format becomes a one-event flow, so it reaches the callback through the same
    // collector path as adapter events.
    val showEventFlow =
      if (adRules.canShowAd(adFormatType)) {
        fullscreenAdapter.showAd(
          adFormatType = adFormatType,
          activity = activity,
          adUnitId = if (isHoldout) adUnitId else null,
          placementId = placementId,
          customData = customData,
        )
      } else {
        flowOf(
          ShowEvent.Failed(
            garsavanAd = GarsavanAdInternal.createEmptyGarsavanAd(),
            error = "AdCapping is enabled"
          )
        )
      }

    // Collection runs in scope, so the show call returns at once while events arrive later.
    scope.launch {
      handleShowEvents(
        showEventFlow = showEventFlow,
        handler = handler,
        callback = callback,
        adFormatType = adFormatType,
        isHoldout = isHoldout,
      )
    }
  }

  /**
   * collect suspends until the flow completes, so the job launched in showAd lives as long as the
   * show's events.
   */
  private suspend fun handleShowEvents(
    showEventFlow: Flow<ShowEvent>,
    handler: Handler,
    callback: GarsavanAdsShowCallback,
    adFormatType: GarsavanAdFormatType,
    isHoldout: Boolean
  ) {
    showEventFlow.collect(
      handleShowEventsCollector(
        scope = scope,
        handler = handler,
        garsavanAdsImpl = this,
        adFormatType = adFormatType,
        callback = callback,
        isHoldout = isHoldout
      )
    )
  }

  /**
   * Returns the error message while AppLovin is not initialized and null otherwise. Both trackers
   * are optional, so callers record only what applies to them.
   */
  private fun checkAndHandleApplovinInitializationError(
    adFormatType: GarsavanAdFormatType,
    isHoldout: Boolean,
    trackSequentialCall: (suspend (String, String, Boolean?, Boolean) -> Unit)? = null,
    trackAdShowFailed: (suspend (String, String, Boolean?, Boolean) -> Unit)? = null
  ): String? {
    // A false state value counts as in progress, which includes the time before initializeSdk was
    // called.
    val applovinInitializationInProgress = !applovinInitializer.initializationState.value
    if (applovinInitializationInProgress) {
      val errorMsg = "Applovin SDK is not initialized"
      // Each tracker gets its own launch, and a null tracker makes its launch a no-op. The third
      // argument is the negation of isGarsavanInitialized() and stays null when that is null.
      scope.launch {
        trackSequentialCall?.invoke(
          adFormatType.name,
          errorMsg,
          GarsavanSdk.isGarsavanInitialized?.not(),
          isHoldout
        )
      }
      scope.launch {
        trackAdShowFailed?.invoke(
          adFormatType.name,
          errorMsg,
          GarsavanSdk.isGarsavanInitialized?.not(),
          isHoldout
        )
      }

      return errorMsg
    }
    return null
  }

  companion object {
    /**
     * Log tag shared by the warnings and info messages in this class.
     */
    private const val TAG = "GarsavanAds"
  }
}

/*
 * Process-wide singleton that builds the event-logging, remote-config and ad objects once and
 * hands them out afterwards. initialize must run before any lateinit property or applovinSdk is
 * read, and only the first call does anything. Within it the order matters: event client and
 * repository, then config client and repository, then ad rules, the fullscreen adapter and two
 * AdLoaders that share the adapter, config repository and id generator, and last the ads facade,
 * which receives all of them. The lazy members are built on first access, and every component
 * shares one coroutine scope.
 */
package com.garsavan.internal.di

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.sdk.AppLovinSdk
import com.garsavan.GarsavanInitConfig
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanPrivacySettings
import com.garsavan.ads.internal.GarsavanAdsImpl
import com.garsavan.ads.internal.GarsavanAdsInternal
import com.garsavan.ads.internal.PrivacySettings
import com.garsavan.ads.internal.adapter.applovin.ApplovinFunctions
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.internal.adapter.applovin.FullscreenAdapter
import com.garsavan.ads.internal.adapter.applovin.FullscreenAdapterImpl
import com.garsavan.ads.internal.adapter.applovin.SequentialFullscreenAdapterImpl
import com.garsavan.ads.internal.service.AdLoader
import com.garsavan.ads.internal.service.AdRules
import com.garsavan.ads.internal.service.AdRulesImpl
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.initialization.ProdOrDevEnvironment
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.ConfigRepositoryImpl
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.CountryCodeProvider
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.TestUserChecker
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * The object holds a Context in a static field; initialize stores the application context, which
 * lives as long as the process.
 */
@SuppressLint("StaticFieldLeak")
internal object DependencyContainer {
  /**
   * Flipped to true by the first initialize call and never reset, so every later call skips the
   * whole body.
   */
  private val isInitialized = AtomicBoolean(false)
  lateinit var context: Context
    private set
  lateinit var baseEndpoint: String
    private set

  /**
   * Looked up from context on each read, so reading it before initialize fails because context is
   * still unset.
   */
  val applovinSdk: AppLovinSdk get() = AppLovinSdk.getInstance(context)
  val timeProvider: TimeProvider by lazy { SystemTimeProvider() }
  /**
   * Reads ProcessLifecycleOwner on first access, which happens inside initialize when
   * EventsApiClient is constructed.
   */
  val applicationLifecycleObserver: ApplicationLifecycleObserver by lazy { ApplicationLifecycleObserver(scope, ProcessLifecycleOwner.get().lifecycle) }
  val uniqueIdGenerator: UniqueIdGenerator by lazy { UniqueIdGenerator() }
  val testUserChecker: TestUserChecker by lazy { TestUserChecker() }
  val applovinInitializer: ApplovinInitializer by lazy { ApplovinInitializer(applovinSdk) }

  lateinit var configApiClient: ConfigApiClient
    private set
  lateinit var configRepository: ConfigRepository
    private set

  lateinit var eventsApiClient: EventsApiClient
    private set
  lateinit var eventRepository: EventRepository
    private set

  lateinit var applovinFunctions: GarsavanApplovinFunctions
  lateinit var adRules: AdRules
    private set

  lateinit var fullscreenAdapter: FullscreenAdapter
    private set

  lateinit var interstitialAdLoader: AdLoader
    private set
  lateinit var rewardedAdLoader: AdLoader
    private set

  /**
   * SupervisorJob keeps one failing child coroutine from cancelling the others that share this
   * scope.
   */
  val scope: CoroutineScope = CoroutineScope(DispatcherProvider().unconfined + SupervisorJob())

  val privacySettings: GarsavanPrivacySettings by lazy { PrivacySettings() }

  lateinit var garsavanAds: GarsavanAdsInternal

  @Synchronized fun initialize(context: Context, config: GarsavanInitConfig,
                               mediationInfo: GarsavanMediationInfo) {
    if(!isInitialized.getAndSet(true)) {
      this.context = context.applicationContext
      // The endpoint is derived from the app id using the PROD environment.
      this.baseEndpoint = ProdOrDevEnvironment.PROD.provide(config.appId)

      // event logging

      eventsApiClient = EventsApiClient(scope, config.apiKey, baseEndpoint, timeProvider,
        applicationLifecycleObserver)
      // The same version string is passed to ConfigRepositoryImpl below.
      eventRepository = EventRepository(eventsApiClient, appId = config.appId, timeProvider,
        userId = config.internalUserId, "2.0.0-beta17")

      // remote config

      configApiClient = ConfigApiClient(config.apiKey, config.appId, baseEndpoint)
      // The country code is supplied as a lambda, so the SDK configuration is read only when the
      // provider calls it, not during initialize.
      configRepository = ConfigRepositoryImpl(configApiClient,
        CountryCodeProvider({ applovinSdk.configuration.countryCode }),
        userId = config.internalUserId, "2.0.0-beta17", TimeZone.getDefault(), Locale.getDefault())

      // ad logic components

      applovinFunctions = ApplovinFunctions(applovinSdk, mediationInfo)
      adRules = AdRulesImpl(configRepository, timeProvider)

      // Built before the two loaders because both take it.
      fullscreenAdapter = FullscreenAdapterImpl(scope, configRepository, uniqueIdGenerator,
        sequentialFullscreenAdapter = SequentialFullscreenAdapterImpl(scope))
      interstitialAdLoader = AdLoader(scope, configRepository, eventRepository, fullscreenAdapter,
        GarsavanAdFormatType.INTER, uniqueIdGenerator)
      rewardedAdLoader = AdLoader(scope, configRepository, eventRepository, fullscreenAdapter,
        GarsavanAdFormatType.REWARD, uniqueIdGenerator)
      // Built last because it takes every component created above, and it receives the context
      // argument as passed rather than the stored application context.
      garsavanAds = GarsavanAdsImpl(context, applovinFunctions,
        scope, eventRepository, applovinInitializer, adRules,
        fullscreenAdapter, interstitialAdLoader, rewardedAdLoader,
        uniqueIdGenerator, configRepository, mediationInfo)

    }
  }

}

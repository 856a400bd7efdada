package com.garsavan

import android.content.Context
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.GarsavanAdsInternal
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.initialization.InitializationResponse
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * This class acts as the main entry point to interact with the Garsavan SDK, providing capabilities such as ad management.
 *
 * Usage:
 * 1. Initialize the SDK using [initialize] method with context, configuration, and mediation info.
 * 2. Access ad-related functionalities using the [ads] property.
 *
 */
public object GarsavanSdk {
    private const val TAG = "GarsavanSdk"

    private val adsInternal: GarsavanAdsInternal
        get() = DependencyContainer.garsavanAds

    /**
     * Retrieves the main entry point to interact with Garsavan's ad management and related functionalities.
     * To get a GarsavanAds instance, GarsavanSdk.initialize must first be called.
     *
     * @exception IllegalStateException if the SDK has not been initialized.
     */
    @Suppress("UseRequire")
    @JvmStatic
    public val ads: GarsavanAds
        get() =
            try {
                // An unset lateinit in the container surfaces as
                // UninitializedPropertyAccessException, which is rethrown below with usage
                // guidance.
                adsInternal
            } catch (e: UninitializedPropertyAccessException) {
                throw IllegalStateException(
                    "`GarsavanSdk.Ads` cannot be accessed before initialization. Please call `GarsavanSdk.initialize()` first.",
                    e,
                )
            }

    private var initJob: Job? = null

    /**
     * Null until the first launched attempt finishes, then true or false for that attempt's
     * outcome.
     */
    @Volatile
    internal var isGarsavanInitialized: Boolean? = null
        private set

    /**
     * Initializes the SDK with the provided configuration and mediation information.
     *
     * Note: This method should be called before accessing any SDK functionalities.
     * Subsequent calls to this method before initialization is complete will be ignored, and only the initial configuration
     * will be applied. If SDK has already been initialized the callback will be invoked before this method returns.
     *
     * @param [context] The application context.
     * @param [initConfig] The configuration settings for the SDK, including the API key, app ID and user ID.
     * @param [mediationInfo] The mediation information.
     * @param [callback] Optional callback invoked after the SDK initialization completes.
     */
    @Synchronized
    @JvmStatic
    @SuppressWarnings("UseRequire")
    public fun initialize(
        context: Context,
        initConfig: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo,
        callback: GarsavanInitCallback?,
    ) {
        checkInitializationParameters(initConfig.apiKey, initConfig.appId)
        // Runs on every call before the checks below, so validation and container setup happen
        // even when the call is then ignored.
        DependencyContainer.initialize(context, initConfig, mediationInfo)

        val userGroup = DependencyContainer.configRepository.initializationResponse?.userGroup
        // A stored user group means an earlier attempt succeeded. The callback then runs
        // synchronously on the caller's thread, not through the handler.
        if (userGroup != null) {
            GarsavanLogger.info(TAG, "SDK already initialized")
            val garsavanInitResponse = GarsavanInitResponse(GarsavanSmartFloors(userGroup, true))
            callback?.onInit(garsavanInitResponse)
            return
        }

        // Because the method is @Synchronized, concurrent calls cannot both launch a job. A
        // finished job does not block a new attempt.
        if (initJob?.isActive == true) {
            GarsavanLogger.info(TAG, "SDK initialization already in progress")
            return
        }

        // Created on the calling thread so callbacks are posted back to it rather than run on the
        // coroutine's thread.
        val callbackHandler = AndroidHandler.createHandler()
        initJob =
            DependencyContainer.scope.launch {
                val initResult = initialize(initConfig, DependencyContainer.configRepository)
                isGarsavanInitialized = initResult.isSuccess
                // Ads are initialized with the result whether it succeeded or failed, before any
                // callback is posted.
                adsInternal.initialize(initResult, initConfig.internalUserId)

                initResult.exceptionOrNull()?.let {
                    callbackHandler.post {
                        // Any failure is reported as HOLDOUT with success false.
                        val response = GarsavanSmartFloors(GarsavanUserGroup.HOLDOUT, false)
                        callback?.onInit(GarsavanInitResponse(response))
                    }
                } ?: run {
                    val userGroup = initResult.getOrThrow().userGroup
                    callbackHandler.post {
                        val response = GarsavanSmartFloors(userGroup, true)
                        callback?.onInit(GarsavanInitResponse(response))
                    }
                }
            }
    }

    private suspend fun initialize(
        initConfig: GarsavanInitConfig,
        configRepository: ConfigRepository,
    ): Result<InitializationResponse> {
        val eventRepository = DependencyContainer.eventRepository
        eventRepository.trackSdkInitializeAttempt()

        val initResult = configRepository.initializeGarsavan()

        initResult.onSuccess {
            // The key is masked: a 20-character key shows its first and last 4 characters with 12
            // asterisks between. coerceAtLeast(0) keeps repeat from getting a negative count for
            // keys under 8 characters.
            GarsavanLogger.info(
                TAG,
                """
                SDK initialized successfully with:
                  - API Key: ${initConfig.apiKey.take(4)}${"*".repeat((initConfig.apiKey.length - 8).coerceAtLeast(0))}${initConfig.apiKey.takeLast(4)}
                  - App ID: ${initConfig.appId}
                  - Base Endpoint: ${DependencyContainer.baseEndpoint}
                  - User Group: ${it.userGroup}
                """.trimIndent(),
            )
        }

        initResult.onFailure {
            // Exceptions without a message are tracked as "Unknown error".
            val errorMessage = it.message ?: "Unknown error"
            GarsavanLogger.warn(TAG, "Failed to initialize Garsavan ads: $errorMessage", it)
            eventRepository.trackSdkInitializeFailed(errorMessage)
        }

        return initResult
    }

    private fun checkInitializationParameters(
        apiKey: String,
        appId: String,
    ) {
        // Only empty strings are rejected; blank values pass.
        if (apiKey.isEmpty()) {
            val exceptionMessage = "ApiKey must be set before initializing"
            GarsavanLogger.error(TAG, "Initialization failed: ApiKey is empty")
            throw IllegalArgumentException(exceptionMessage)
        }

        if (appId.isEmpty()) {
            val exceptionMessage = "AppId must be set before initializing"
            GarsavanLogger.error(TAG, "Initialization failed: AppId is empty")
            throw IllegalArgumentException(exceptionMessage)
        }
    }
}

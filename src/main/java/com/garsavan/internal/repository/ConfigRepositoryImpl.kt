package com.garsavan.internal.repository

import com.garsavan.GarsavanUserGroup
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.backend.model.AdFormats
import com.garsavan.ads.internal.backend.model.AdUnit
import com.garsavan.ads.internal.backend.model.AdUnitsResponse
import com.garsavan.ads.internal.backend.model.Ads
import com.garsavan.ads.internal.backend.model.AdsConfigurationRequest
import com.garsavan.ads.internal.backend.model.AdsConfigurationResponse
import com.garsavan.ads.internal.backend.model.ApplovinAd
import com.garsavan.ads.internal.backend.model.ConfigRequest
import com.garsavan.ads.internal.backend.model.ConfigResponse
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.model.AppStoreType
import com.garsavan.internal.backend.model.DeviceInfo
import com.garsavan.internal.initialization.InitializationResponse
import com.garsavan.internal.service.CountryCodeProvider
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import java.util.TimeZone

/**
 * The production implementation of the [ConfigRepository].
 */
class ConfigRepositoryImpl(
    private val configApiClient: ConfigApiClient,
    private val countryCodeProvider: CountryCodeProvider,
    private val userId: String,
    private val version: String,
    private val timeZone: TimeZone,
    private val locale: Locale,
) : ConfigRepository {

    /**
     * Holds the fetched InitializationResponse globally.
     */
    @Volatile
    override var initializationResponse: InitializationResponse? = null
        private set

    /**
     * Holds the fetched AdFormats configuration from the ads configuration request.
     */
    override var adFormats: AdFormats? = null
        private set

    /**
     * Toggles Rewarded Interstitial fallback behavior.
     */
    override var isRewardedInterstitialFallbackEnabled: Boolean = false

    /**
     * Holds the low CPM show percentage for each ad format type.
     * Updated whenever the ad units config endpoint returns a value.
     * Default is 0.0f if not yet set.
     */
    private val lowCpmShowPercentageMap = mutableMapOf<GarsavanAdFormatType, Float>()

    /**
     * Fetches the initialization data from the Garsavan backend, stores the response in cache and
     * then fetches the ads configuration.
     */
    override suspend fun initializeGarsavan(): Result<InitializationResponse> {
        // Request from Garsavan Initialize Endpoint
        val request = createRequest(GarsavanAdFormatType.INTER, "", "init")
        val result = configApiClient.sendRequest(request)
        // The non-local return hands back the failure unchanged, so the getOrThrow below only runs
        // on success and never throws.
        result.onFailure { return Result.failure(it) }
        val adUnitResponse = result.getOrThrow()
        val parallelLoadingEnabled =
            adUnitResponse.adUnitsResponse.isParallelLoading
        val userGroup = if (adUnitResponse.adUnitsResponse.inHoldout) {
            GarsavanUserGroup.HOLDOUT
        } else {
            GarsavanUserGroup.TRIAL
        }
        // Ad unit ids are passed on only when parallel loading is enabled. Otherwise the list is
        // empty, whatever the backend sent.
        val applovinAdUnitIds =
            if (parallelLoadingEnabled) {
                adUnitResponse.adUnitsResponse.adUnits.map { adUnit -> adUnit.adUnitId }
            } else {
                emptyList()
            }
        return Result.success(
            InitializationResponse(
                userGroup,
                applovinAdUnitIds,
                parallelLoadingEnabled,
            ).also {
                // The init response is cached before the ads configuration call. The result of
                // that call is discarded, so its failure never turns initialization into a
                // failure.
                initializationResponse = it
                // Also fetch ads configuration and cache it
                fetchAndStoreAdsConfiguration()
            }
        )
    }

    /**
     * Fetches the AdUnitIds from the Garsavan backend.
     * Also extracts and stores the low_cpm_show_percentage for the ad format type.
     */
    override suspend fun fetchAdUnitIds(
        adFormatType: GarsavanAdFormatType,
        requestId: String
    ): Result<List<ApplovinAdUnit>> {
        // The country code is read again for every request, not once at construction.
        val request = createRequest(adFormatType, countryCodeProvider(), requestId)

        val result = configApiClient.sendRequest(request)
        result.onFailure { return Result.failure(it) }
        val response = result.getOrThrow()

        // Extract adUnits and dynamicKeyName from the response
        val adUnitsResponse = response.adUnitsResponse
        val adUnits = adUnitsResponse.adUnits
        // An empty list fails the fetch before the CPM percentage is stored, so the value from an
        // earlier fetch for this format stays in place.
        if (adUnits.isEmpty()) {
            return Result.failure(Exception("Garsavan backend did *not* return AdUnitIds"))
        }

        // Extract and store the low_cpm_show_percentage
        val lowCpmShowPercentage = adUnitsResponse.lowCpmShowPercentage ?: 0.0f
        // Each successful fetch overwrites the entry for its format. A null from the backend is
        // stored as 0.0, replacing any earlier value.
        lowCpmShowPercentageMap[adFormatType] = lowCpmShowPercentage
        GarsavanLogger.info(
            TAG,
            "Stored lowCpmShowPercentage for $adFormatType: $lowCpmShowPercentage"
        )

        val dynamicKeyName = adUnitsResponse.dynamicKeyName

        // Convert network AdUnit objects to ApplovinAdUnit for the Applovin library
        // A missing bid floor defaults to 1.0, except for the last AdUnit which defaults to 0.0
        val applovinAdUnits = adUnits.mapIndexed { index, adUnit ->
            val dynamicBidFloor = adUnit.dynamicBidFloor
            // The dynamic floor pair is sent only when both the key name and this unit's floor are
            // present.
            val dynamicBiddingFloor =
                if (dynamicKeyName != null && dynamicBidFloor != null) {
                    dynamicKeyName to dynamicBidFloor
                } else {
                    null
                }

            // With three units and no bid floors, the floors become 1.0, 1.0 and 0.0. A single
            // unit without a bid floor gets 0.0.
            val isLast = index == adUnits.lastIndex
            ApplovinAdUnit(
                adUnit.adUnitId,
                adUnit.timeoutSecs,
                dynamicBiddingFloor,
                adUnit.bidFloor ?: if (isLast) 0.0 else 1.0,
                lowCpmShowPercentage
            )
        }

        return Result.success(applovinAdUnits)
    }

    /**
     * Fetches the ads configuration from the backend and stores it in cache.
     *
     * @return Result wrapping [AdsConfigurationResponse] containing the configuration data.
     */
    private suspend fun fetchAndStoreAdsConfiguration(): Result<AdsConfigurationResponse> {
        val deviceInfo = DeviceInfo(
            AppStoreType.GooglePlayStore,
            timeZone.id,
            locale.toLanguageTag(),
            version
        )

        val adsConfigRequest = AdsConfigurationRequest(
            userId = userId,
            deviceInfo = deviceInfo
        )

        val result = configApiClient.fetchAdsConfiguration(adsConfigRequest)

        // A failure is only logged. The fallback flag and adFormats then keep their previous
        // values.
        if (result.isSuccess) {
            val response = result.getOrThrow()
            // The flag changes only when featureFlags is present; otherwise it keeps its current
            // value.
            response.adsConfiguration?.featureFlags?.let {
                isRewardedInterstitialFallbackEnabled = it.rewardedInterstitialFallbackEnabled
            }
            // A success without adsConfiguration sets adFormats back to null.
            adFormats = response.adsConfiguration?.adFormats
            GarsavanLogger.info(TAG, "Fetched ads configuration: $response")
        } else {
            GarsavanLogger.error(
                TAG,
                "Failed to fetch ads configuration: ${result.exceptionOrNull()?.message}"
            )
        }

        // The caller in initializeGarsavan discards this result.
        return result
    }

    /**
     * Helper function to create a request for the Garsavan Backend endpoint.
     */
    private fun createRequest(
        adFormatType: GarsavanAdFormatType,
        countryCode: String,
        requestId: String,
    ): ConfigRequest {
        // This device info matches the one in fetchAndStoreAdsConfiguration; a change to one is
        // not applied to the other.
        val deviceInfo = DeviceInfo(
            AppStoreType.GooglePlayStore,
            timeZone.id,
            locale.toLanguageTag(),
            version
        )

        // The format is sent by its enum constant name, so renaming a GarsavanAdFormatType constant
        // changes the request.
        val adRequestInformation =
            Ads(ApplovinAd(adFormatType.name, countryCode, "android", requestId))

        return ConfigRequest(userId, deviceInfo, adRequestInformation)
    }

    /**
     * Formats that have never had a successful fetch report 0.0.
     */
    override fun getLowCpmShowPercentage(adFormatType: GarsavanAdFormatType): Float =
        lowCpmShowPercentageMap[adFormatType] ?: 0.0f

    companion object {
        private const val TAG = "ConfigRepository"

        /**
         * Test config response for init endpoint with no ad units.
         */
        private val TEST_INIT_CONFIG_RESPONSE = ConfigResponse(
            adUnitsResponse = AdUnitsResponse(
                emptyList(),
                false,
                null,
                false
            )
        )

        /**
         * Test config response for interstitial endpoint with three ad units.
         */
        private val TEST_INTERSTITIAL_CONFIG_RESPONSE = ConfigResponse(
            adUnitsResponse = AdUnitsResponse(
                listOf(
                    AdUnit(
                        "AD_UNIT_ID_PLACEHOLDER_1",
                        120,
                        0.01,
                        2.0
                    ),
                    AdUnit(
                        "AD_UNIT_ID_PLACEHOLDER_2",
                        120,
                        0.01,
                        1.5
                    ),
                    AdUnit(
                        "AD_UNIT_ID_PLACEHOLDER_3",
                        120,
                        0.01,
                        0.5
                    )
                ),
                false,
                "jC7Fp",
                lowCpmShowPercentage = 0.3f
            )
        )
    }
}

/*
 * Posts JSON requests to two backend paths built from the base endpoint and wraps each reply in a
 * Result. Both calls go through post. On a 2xx status, post decodes the body into the reified
 * response type. Otherwise it returns a failure naming the URL and the status.
 */
package com.garsavan.internal.backend

import com.garsavan.ads.internal.backend.model.AdsConfigurationRequest
import com.garsavan.ads.internal.backend.model.AdsConfigurationResponse
import com.garsavan.ads.internal.backend.model.ConfigRequest
import com.garsavan.ads.internal.backend.model.ConfigResponse
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Asks the backend for the user's group, the ad units per format and the ads configuration.
 */
class ConfigApiClient(
    private val apiKey: String,
    private val appId: String,
    baseEndpoint: String,
) : BaseApiClient() {
    /**
     * A trailing slash on baseEndpoint would give a double slash in these URLs.
     */
    private val adUnitsUrl = "$baseEndpoint/config/v1/ad-units"
    private val adsConfigurationUrl = "$baseEndpoint/config/v1/ads-configuration"

    suspend fun sendRequest(request: ConfigRequest): Result<ConfigResponse> = post(adUnitsUrl, request)

    suspend fun fetchAdsConfiguration(request: AdsConfigurationRequest): Result<AdsConfigurationResponse> =
        post(adsConfigurationUrl, request)

    private suspend inline fun <reified Request, reified Response> post(url: String, request: Request): Result<Response> =
        try {
            val response = client.post(url) {
                contentType(contentType)
                // Every request carries the API key and the app id as headers.
                header("X-API-KEY", apiKey)
                header("X-APP-ID", appId)
                setBody(request)
            }
            if (response.status.isSuccess()) {
                Result.success(response.body<Response>())
            } else {
                Result.failure(Exception("Request to $url failed: ${response.status}"))
            }
        } catch (e: Exception) {
            // Any exception thrown while sending or decoding, including a body that does not match
            // Response, goes to handleApiException with this class's tag.
            handleApiException(e, TAG)
        }

    private companion object {
        const val TAG = "ConfigApiClient"
    }
}

/*
 * Builds one shared Ktor client for subclasses, with JSON encoding through the same `json`
 * instance, retries on thrown exceptions and a per-request timeout. Subclasses send requests
 * through `client` and turn caught exceptions into a failed `Result` with `handleApiException`.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.ContentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.net.SocketTimeoutException
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Base class for API clients that provides common HTTP client functionality.
 * Handles JSON serialization, request retries, and exception handling.
 */
abstract class BaseApiClient {

    companion object {
        private const val RETRY_ATTEMPTS = 3
        private val REQUEST_TIMEOUT = 15.toDuration(DurationUnit.SECONDS)
        private val RETRY_DELAY = 200.toDuration(DurationUnit.MILLISECONDS)
    }

    protected val contentType = ContentType.Application.Json

    /**
     * ignoreUnknownKeys lets responses carry fields the models lack without failing, and isLenient
     * accepts relaxed JSON syntax.
     */
    protected val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    protected val client: HttpClient = HttpClient(Android) {
        install(HttpRequestRetry) {
            // Up to 3 retries, and only when the request throws, timeouts included.
            retryOnException(RETRY_ATTEMPTS, retryOnTimeout = true)
            // Each retried request carries its retry count in a header.
            modifyRequest { request ->
                request.headers.append("x-retry-count", retryCount.toString())
            }
            // A fixed 200 ms wait between attempts.
            delayMillis { RETRY_DELAY.inWholeMilliseconds }
        }

        install(ContentNegotiation) {
            json(json)
        }

        install(HttpTimeout) {
            requestTimeoutMillis = REQUEST_TIMEOUT.inWholeMilliseconds
        }
    }

    /**
     * Timeouts are logged as warnings and other errors with their stack trace; either way the
     * exception is returned as a failure, not thrown.
     */
    protected fun <T> handleApiException(e: Exception, tag: String): Result<T> {
        when (e) {
            is HttpRequestTimeoutException, is SocketTimeoutException, is ConnectTimeoutException -> {
                // Warn log is enough
                GarsavanLogger.warn(tag, "Request timed out: ${e.message}")
            }

            else -> {
                GarsavanLogger.error(tag, "Error sending a request. ${e.message}", e)
            }
        }
        return Result.failure(e)
    }
}

// Stand-in for the SDK's own backend (a server that can't be had here): a small HTTP server on 127.0.0.1 that
// answers the SDK's config, ad-unit and ads-configuration requests from a plain data file (backend.properties) and
// records every analytics event it receives.
package standin.backend

import com.garsavan.ads.internal.backend.model.AdFormatRules
import com.garsavan.ads.internal.backend.model.AdFormats
import com.garsavan.ads.internal.backend.model.AdLimit
import com.garsavan.ads.internal.backend.model.AdUnit
import com.garsavan.ads.internal.backend.model.AdUnitsResponse
import com.garsavan.ads.internal.backend.model.AdsConfiguration
import com.garsavan.ads.internal.backend.model.AdsConfigurationRequest
import com.garsavan.ads.internal.backend.model.AdsConfigurationResponse
import com.garsavan.ads.internal.backend.model.ConfigRequest
import com.garsavan.ads.internal.backend.model.ConfigResponse
import com.garsavan.ads.internal.backend.model.FeatureFlags
import com.garsavan.ads.internal.backend.model.TimeUnit
import com.garsavan.internal.backend.model.Event
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class BackendStandIn(val data: Properties = load()) {
    private val json = Json { ignoreUnknownKeys = true }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Every event received, in order. */
    val events = CopyOnWriteArrayList<Event>()

    val endpoint: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/config/v1/ad-units") { answer(it) { body -> adUnits(json.decodeFromString<ConfigRequest>(body)) } }
        server.createContext("/config/v1/ads-configuration") {
            answer(it) { body -> adsConfiguration(json.decodeFromString<AdsConfigurationRequest>(body)) }
        }
        server.createContext("/ingest/v1/events") {
            answer(it) { body ->
                events += json.parseToJsonElement(body).jsonObject.getValue("events").jsonArray.map { event ->
                    json.decodeFromJsonElement(Event.serializer(), event)
                }
                "{}"
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** A user is in the holdout group when the hash of the user id falls in the holdout share. */
    fun isHoldout(userId: String) = Math.floorMod(userId.hashCode(), 100) < data.getProperty("holdoutPercent").toInt()

    /**
     * The init request (request id "init") gets the units of every format, an ad-unit request those of its format;
     * holdout users get none.
     */
    private fun adUnits(request: ConfigRequest): String {
        val holdout = isHoldout(request.userId)
        val formats = if (request.ads.applovin.requestId == "init") listOf("INTER", "REWARD") else listOf(request.ads.applovin.adFormat)
        val units = if (holdout) emptyList() else formats.flatMap { units(it) }
        val response = AdUnitsResponse(
            units, holdout, data.getProperty("dynamicKeyName"), data.getProperty("parallelLoading").toBoolean(),
            data.getProperty("lowCpmShowPercentage").toFloat(),
        )
        return json.encodeToString(ConfigResponse(response))
    }

    private fun units(format: String) = data.getProperty("$format.adUnits").split(',').filter { it.isNotBlank() }.map {
        val (id, timeout, floor, dynamicFloor) = it.trim().split(':')
        AdUnit(id, timeout.toLong(), floor.toDouble(), dynamicFloor.toDouble())
    }

    private fun adsConfiguration(request: AdsConfigurationRequest): String {
        val flags = FeatureFlags(data.getProperty("rewardedInterstitialFallbackEnabled").toBoolean())
        val formats = AdFormats(rules("rewarded"), rules("interstitial"))
        return json.encodeToString(AdsConfigurationResponse(AdsConfiguration(flags, formats)))
    }

    private fun rules(format: String) = AdFormatRules(
        data.getProperty("$format.enabled").toBoolean(),
        data.getProperty("$format.firstShowDelay").toLong(),
        data.getProperty("$format.limits").split(',').filter { it.isNotBlank() }.map {
            val (limit, amount, unit) = it.trim().split('/')
            AdLimit(amount.toInt(), limit.toInt(), TimeUnit.valueOf(unit))
        },
    )

    private fun answer(exchange: HttpExchange, handle: (String) -> String) = exchange.use {
        val (status, body) = when {
            exchange.requestHeaders.getFirst("X-API-KEY") != data.getProperty("apiKey") -> 401 to """{"error":"invalid api key"}"""
            exchange.requestMethod != "POST" -> 405 to """{"error":"POST only"}"""
            else -> 200 to handle(exchange.requestBody.readBytes().decodeToString())
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        fun load() = Properties().apply {
            BackendStandIn::class.java.getResourceAsStream("/backend.properties")!!.use { load(it) }
        }
    }
}

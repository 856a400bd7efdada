/*
 * Adapts a lazily created `MaxInterstitialAd` to the `ApplovinAd` contract. `loadAd` clears the
 * previous request's state, can set a request-level bid floor, starts the load, and suspends until
 * a listener callback sets `_loadState`. Display, click, hide and revenue callbacks are forwarded
 * through the notify functions in coroutines launched on a private scope. Metadata getters read
 * whichever `MaxAd` or `MaxError` a callback stored last. `showAd` starts display and hands back
 * `showFlow`; `destroy` cancels the scope and then destroys the ad.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class ApplovinInterstitialAd(
    adProvider: () -> MaxInterstitialAd,
    override val adUnitId: String,
    override val loadTimeout: Duration,
    private val disableAutoRetry: Boolean,
    internal val isRewardOnAdHidden: Boolean,
    private val requestLevelBidFloor: Pair<String, Double>?
) : ApplovinAd {

    /**
     * One object implements both listener interfaces and is exposed twice, as `loadShowCallback`
     * and `revenueCallback`.
     */
    private inner class ApplovinCallbacks : MaxAdListener, MaxAdRevenueListener {

        override fun onAdLoaded(maxAd: MaxAd) {
            // The ad is stored before the state becomes true, so when `loadAd` resumes, the
            // getters already describe this load's ad.
            maxAdInfo = maxAd
            _loadState.value = true
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            // Setting false ends the wait in `loadAd` with a failure; the error is kept for
            // `loadErrorMsg`.
            maxAdLoadErrorInfo = error
            _loadState.value = false
        }

        override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
            maxAdShowErrorInfo = error

            // Callbacks only launch the forwarding; once `destroy` has cancelled the scope, these
            // launches are cancelled and forward nothing.
            scope.launch {
                notifyAdDisplayFailed(this@ApplovinInterstitialAd, maxAd, error)
            }
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            maxAdInfo = maxAd

            scope.launch {
                notifyAdDisplayed(this@ApplovinInterstitialAd, maxAd)
            }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            scope.launch {
                notifyAdClicked(this@ApplovinInterstitialAd, maxAd)
            }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            scope.launch {
                notifyAdHidden(this@ApplovinInterstitialAd, maxAd)
            }
        }

        override fun onAdRevenuePaid(maxAd: MaxAd) {
            scope.launch {
                notifyAdRevenuePaid(this@ApplovinInterstitialAd, maxAd)
            }
        }
    }

    private val adFormatType = GarsavanAdFormatType.INTER

    private val callbacks = ApplovinCallbacks()

    val loadShowCallback: MaxAdListener = callbacks

    val revenueCallback: MaxAdRevenueListener = callbacks

    /**
     * These fields are written by SDK callbacks and read by getters that may run on other threads,
     * so each write must be visible to later reads.
     */
    @Volatile
    private var maxAdInfo: MaxAd? = null

    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null

    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    override val revenue: Double?
        get() = maxAdInfo?.revenue

    override val networkName: String?
        get() = maxAdInfo?.networkName

    override val placementTag: String?
        get() = maxAdInfo?.placement

    override val adFormat: String
        get() = adFormatType.name

    override val creativeId: String?
        get() = maxAdInfo?.creativeId

    override val latency: Long?
        get() = maxAdInfo?.requestLatencyMillis

    override fun isReady(): Boolean {
        return ad.isReady
    }

    override val loadErrorMsg: String?
        get() = with(maxAdLoadErrorInfo) {
            if (this == null) {
                null
            } else {
                "$message. Latency ${requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)}"
            }
        }

    override val showErrorMsg: String?
        get() = maxAdShowErrorInfo?.message

    /**
     * Both ids are overwritten at the start of every `loadAd` and are empty until the first load.
     */
    private var _requestId = ""

    private var _adLoadId = ""

    override val requestId: String
        get() = _requestId

    override val adLoadId: String
        get() = _adLoadId

    /**
     * Lazily creates the MaxInterstitialAd and attaches the callbacks to it.
     */
    private val ad by lazy {
        // This runs on the first access to `ad`, which can come from `isReady`, `loadAd`,
        // `showAd`, `destroy` or `toString`; the listeners are attached before the ad is returned.
        val adCreated = adProvider()
        adCreated.setListener(loadShowCallback)
        adCreated.setRevenueListener(revenueCallback)

        if (disableAutoRetry) {
            adCreated.setExtraParameter("disable_auto_retries", "true")
        }

        adCreated
    }

    /**
     * Null means a load is pending; true or false is the outcome the callbacks report.
     */
    private val _loadState = MutableStateFlow<Boolean?>(value = null)

    private val scope = CoroutineScope(context = DispatcherProvider().unconfined)

    override suspend fun loadAd(adLoadId: String, requestId: String): Boolean {
        // Everything is cleared before loading, so `first()` cannot return the previous result and
        // the getters do not report a previous ad or error.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null
        _requestId = requestId
        _adLoadId = adLoadId

        requestLevelBidFloor?.let {
            GarsavanLogger.info(
                TAG,
                "Setting request level bid floor for ${ad.adUnitId} $requestLevelBidFloor"
            )
            val (key, value) = it

            // For example, the value 1.5 is formatted as "1.50"; `Locale.ROOT` keeps the dot as
            // the decimal separator.
            ad.setLocalExtraParameter(key, String.format(Locale.ROOT, "%.2f", value))
        }

        ad.loadAd()

        // Suspends until `onAdLoaded` or `onAdLoadFailed` sets a non-null value; this method
        // applies no timeout of its own.
        return _loadState.filterNotNull().first()
    }

    /**
     * Created with no replay, so a collector only receives events emitted after it starts
     * collecting.
     */
    internal val showFlow = MutableSharedFlow<ShowEvent>()

    override fun showAd(
        activity: Activity,
        placementId: String?,
        customData: String?
    ): SharedFlow<ShowEvent> {
        // Returns right away; the show events arrive on the returned flow later.
        ad.showAd(placementId, customData, activity)

        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        // The scope is cancelled before the ad is destroyed, so callbacks fired during or after
        // destruction forward nothing.
        scope.cancel()
        ad.destroy()
    }

    override fun toString(): String {
        // Calling `isReady()` touches `ad`, so printing this object can create the underlying ad.
        return "ApplovinInterstitialAd(" +
            "adUnitId='$adUnitId', " +
            "revenue=$revenue, " +
            "networkName='$networkName', " +
            "adFormat='$adFormat', " +
            "isReady=${isReady()})"
    }

    companion object {

        private const val TAG = "ApplovinInterstitialAd"
    }
}

/*
 * Wraps one AppLovin MAX rewarded ad behind the ApplovinAd interface. It turns the SDK's
 * callback-driven load into a suspending call and forwards display, click, hide, reward and
 * revenue callbacks to notify helpers on a coroutine scope. A single inner callbacks object stores
 * the latest ad info and errors in volatile fields that the getters read, and sets the tri-state
 * load flag that loadAd awaits. The SDK object is created lazily on first use, and destroy cancels
 * the forwarding scope.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

internal class ApplovinRewardedAd(
    adProvider: () -> MaxRewardedAd,
    override val adUnitId: String,
    override val loadTimeout: Duration,
    private val disableAutoRetry: Boolean,
    private val requestLevelBidFloor: Pair<String, Double>?,
): ApplovinAd {

    /**
     * Built on first access from loadAd, showAd, isReady or toString, so the listeners and the
     * auto-retry extra are attached before any SDK call. Reading loadShowCallback here works only
     * because the lazy body runs after the init block has assigned it.
     */
    private val ad: MaxRewardedAd by lazy {
        val ad = adProvider()

        ad.setListener(loadShowCallback)
        ad.setRevenueListener(revenueCallback)

        if (disableAutoRetry) {
            ad.setExtraParameter("disable_auto_retries", "true")
        }

        ad
    }

    /**
     * Null means a load is in flight; true or false is the outcome written by onAdLoaded or
     * onAdLoadFailed.
     */
    private val _loadState = MutableStateFlow<Boolean?>(null)

    /**
     * Volatile so that values written in SDK callbacks are visible to getters called on other
     * threads.
     */
    @Volatile
    private var maxAdInfo: MaxAd? = null

    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null

    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    /**
     * With the unconfined dispatcher, each launch below starts running on the callback's own
     * thread until its first suspension.
     */
    private val scope = CoroutineScope(DispatcherProvider().unconfined)

    private var _requestId: String = ""
    override val requestId: String
        get() = _requestId

    private var _adLoadId: String = ""
    override val adLoadId: String
        get() = _adLoadId

    val loadShowCallback: MaxRewardedAdListener
    val revenueCallback: MaxAdRevenueListener

    init {
        // A single callbacks instance serves both load/show and revenue events
        val callbacks = ApplovinCallbacks()
        loadShowCallback = callbacks
        revenueCallback = callbacks
    }

    override val revenue: Double? get() = maxAdInfo?.revenue
    override val networkName: String? get() = maxAdInfo?.networkName
    override val placementTag: String? get() = maxAdInfo?.placement
    override val adFormat: String get() = adFormatType.name
    override val creativeId: String? get() = maxAdInfo?.creativeId
    override val latency: Long? get() = maxAdInfo?.requestLatencyMillis
    override fun isReady(): Boolean = ad.isReady
    /**
     * Appends the latency as a Duration, so 1500 ms renders as "message. Latency 1.5s".
     */
    override val loadErrorMsg: String? get() {
        return maxAdLoadErrorInfo?.let {
            "${it.message}. Latency ${it.requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)}"
        }
    }
    override val showErrorMsg: String? get() = maxAdShowErrorInfo?.message
    private val adFormatType = GarsavanAdFormatType.REWARD

    internal val showFlow = MutableSharedFlow<ShowEvent>()

    /**
     * Loads a rewarded ad.
     * @param adLoadId Unique identifier for adLoad method scope.
     * @param requestId Unique identifier for Loading fallback of single/multiple ads.
     *
     * @return true if the ad was loaded successfully
     */
    override suspend fun loadAd(adLoadId: String, requestId: String): Boolean {
        // The flag is reset to null first so that the await below cannot return the previous
        // load's result. The cached info and errors are cleared so the getters do not report the
        // prior ad.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null
        _requestId = requestId
        _adLoadId = adLoadId

        requestLevelBidFloor?.let {
            GarsavanLogger.info(
                TAG,
                "Setting request level bid floor for ${ad.adUnitId} $it"
            )
            // Uses two decimals and Locale.ROOT so the separator is a dot whatever the device
            // locale, e.g. 1.234 becomes "1.23".
            ad.setLocalExtraParameter(it.first, "%.2f".format(Locale.ROOT, it.second))
        }

        ad.loadAd()
        // Suspends until either load callback writes a non-null outcome, then returns it.
        return _loadState.filterNotNull().first()
    }

    /**
     * Show the rewarded ad full screen
     * @param activity The activity to show the ad on
     *
     */
    override fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent> {
        // The flow has no replay, so a collector of the returned flow sees only events emitted
        // after it subscribes.
        ad.showAd(placementId, customData, activity)
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        // Later callbacks still update the fields, but coroutines launched in the cancelled scope
        // do not run their bodies.
        scope.cancel()
    }

    override fun toString(): String {
        return "ApplovinRewardedAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', adFormat='$adFormat', isReady=${isReady()})"
    }

    private inner class ApplovinCallbacks: MaxRewardedAdListener, MaxAdRevenueListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            maxAdInfo = maxAd
            _loadState.value = true
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            maxAdLoadErrorInfo = error
            _loadState.value = false
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            // Overwrites the load-time info so that the revenue, network and creative getters
            // describe the ad actually shown.
            maxAdInfo = maxAd
            scope.launch {
                notifyAdDisplayed(
                    this@ApplovinRewardedAd,
                    maxAd
                )
            }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            maxAdShowErrorInfo = error
            scope.launch {
                notifyAdDisplayFailed(this@ApplovinRewardedAd, ad, error)
            }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            scope.launch {
                notifyAdClicked(
                    this@ApplovinRewardedAd,
                    maxAd
                )
            }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            scope.launch {
                notifyAdHidden(
                    this@ApplovinRewardedAd,
                    maxAd
                )
            }
        }

        override fun onAdRevenuePaid(maxAd: MaxAd) {
            scope.launch {
                notifyAdRevenuePaid(
                    this@ApplovinRewardedAd,
                    maxAd
                )
            }
        }

        /**
         * The reward amount and label are not passed on; only the ad is.
         */
        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            scope.launch {
                notifyUserRewarded(
                    this@ApplovinRewardedAd,
                    ad
                )
            }
        }

    }

    companion object {
        private const val TAG = "ApplovinRewardedAd"
    }
}

// Stand-in for the AppLovin MAX SDK (an ad service, not served): com.applovin.mediation.ads.MaxInterstitialAd and
// MaxRewardedAd. A loaded ad is ready until it is shown; a show reports displayed, revenue paid, the reward
// (rewarded only) and hidden on the main looper.
package com.applovin.mediation.ads

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.StandInNetwork

open class MaxFullscreenAd internal constructor(val adUnitId: String, private val format: MaxAdFormat) {
    private var listener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private val extraParameters = mutableMapOf<String, String>()
    private val localExtraParameters = mutableMapOf<String, String>()
    private var loadedAd: MaxAd? = null

    val isReady: Boolean get() = loadedAd != null

    fun setListener(listener: MaxAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    fun setExtraParameter(key: String, value: String) {
        extraParameters[key] = value
    }

    fun setLocalExtraParameter(key: String, value: String) {
        localExtraParameters[key] = value
    }

    /**
     * Any numeric local extra parameter acts as a bid floor here, and the highest one wins. The
     * SDK does not turn local extra parameters into a floor. setExtraParameter values are never
     * read.
     */
    fun loadAd() {
        StandInNetwork.load(adUnitId, format, localExtraParameters.toMap(),
            { ad -> loadedAd = ad; listener?.onAdLoaded(ad) },
            { error -> listener?.onAdLoadFailed(adUnitId, error) })
    }

    fun destroy() {
        listener = null
        revenueListener = null
        loadedAd = null
    }

    fun showAd(placement: String?, customData: String?, activity: Activity) {
        val ad = loadedAd
        loadedAd = null
        StandInNetwork.mainHandler.post {
            if (ad == null) {
                listener?.onAdDisplayFailed(MaxAd(adUnitId, format, StandInNetwork.NETWORK_NAME, 0.0, placement, null, 0), MaxError(-1, "Ad not ready", 0))
                return@post
            }
            val shown = MaxAd(ad.adUnitId, format, ad.networkName, ad.revenue, placement, ad.creativeId, ad.requestLatencyMillis)
            listener?.onAdDisplayed(shown)
            revenueListener?.onAdRevenuePaid(shown)
            (listener as? MaxRewardedAdListener)?.onUserRewarded(shown, MaxReward("coins", 1))
            listener?.onAdHidden(shown)
        }
    }
}

class MaxInterstitialAd(adUnitId: String) : MaxFullscreenAd(adUnitId, MaxAdFormat.INTERSTITIAL)

class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAd(adUnitId, MaxAdFormat.REWARDED) {
    companion object {
        private val instances = mutableMapOf<String, MaxRewardedAd>()

        @JvmStatic
        fun getInstance(adUnitId: String): MaxRewardedAd = instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) }
    }
}

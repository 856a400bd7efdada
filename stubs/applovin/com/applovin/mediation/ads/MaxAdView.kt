// Stand-in for the AppLovin MAX SDK (an ad service, not served): com.applovin.mediation.ads.MaxAdView, a banner or
// MREC view. A filled load shows the ad (a plain coloured box with the network's name) and pays its revenue; a tap
// on it is a click; while auto-refresh is on, a shown ad is reloaded every REFRESH_MILLIS.
package com.applovin.mediation.ads

import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.StandInNetwork
import com.applovin.sdk.AppLovinSdk

class MaxAdView(
    val adUnitId: String,
    val format: MaxAdFormat,
    val configuration: MaxAdViewConfiguration,
) : FrameLayout(AppLovinSdk.applicationContext) {
    private var listener: MaxAdViewAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private val extraParameters = mutableMapOf<String, String>()
    private var ad: MaxAd? = null
    private var isDestroyed = false
    var isAutoRefreshEnabled = true
        private set
    private val refresh = Runnable { loadAd() }

    init {
        setBackgroundColor(if (format == MaxAdFormat.MREC) Color.rgb(0x1E, 0x5A, 0x8C) else Color.rgb(0x2E, 0x7D, 0x32))
        addView(TextView(context).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setOnClickListener { ad?.let { listener?.onAdClicked(it) } }
    }

    fun setListener(listener: MaxAdViewAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    fun setExtraParameter(key: String, value: String) {
        extraParameters[key] = value
    }

    fun loadAd() {
        if (isDestroyed) return
        StandInNetwork.mainHandler.removeCallbacks(refresh)
        // Values stored by setExtraParameter are never passed on here, so StandInNetwork always
        // sees a floor of 0 and any unit with a non-negative CPM fills; MAX instead applies extra
        // parameters to the view's requests.
        StandInNetwork.load(adUnitId, format, emptyMap(), { loaded ->
            if (isDestroyed) return@load
            ad = loaded
            (getChildAt(0) as TextView).text = "${format.label} ${loaded.networkName}"
            listener?.onAdLoaded(loaded)
            // This stub fires onAdDisplayed on every filled load, unlike MAX, which keeps
            // onAdDisplayed for full-screen ads and does not call it for banners or MRECs.
            listener?.onAdDisplayed(loaded)
            revenueListener?.onAdRevenuePaid(loaded)
            scheduleRefresh()
        }, { error -> if (!isDestroyed) listener?.onAdLoadFailed(adUnitId, error).also { scheduleRefresh() } })
    }

    fun startAutoRefresh() {
        isAutoRefreshEnabled = true
        scheduleRefresh()
    }

    fun stopAutoRefresh() {
        isAutoRefreshEnabled = false
        StandInNetwork.mainHandler.removeCallbacks(refresh)
    }

    fun destroy() {
        isDestroyed = true
        StandInNetwork.mainHandler.removeCallbacks(refresh)
    }

    private fun scheduleRefresh() {
        StandInNetwork.mainHandler.removeCallbacks(refresh)
        if (isAutoRefreshEnabled && !isDestroyed) StandInNetwork.mainHandler.postDelayed(refresh, REFRESH_MILLIS)
    }

    companion object {
        const val REFRESH_MILLIS = 30_000L
    }
}

package com.garsavan.ads

import android.content.Context
import android.widget.FrameLayout

/**
 * A banner or MREC view; create one with [GarsavanAds.createBannerAdView] or [GarsavanAds.createMrecAdView].
 */
public abstract class GarsavanAdView(context: Context) : FrameLayout(context) {
    public abstract fun setListener(callback: GarsavanAdsAdViewCallback)
    public abstract fun load()
    public abstract fun startAutoRefresh()
    public abstract fun stopAutoRefresh()
    public abstract fun destroy()
}

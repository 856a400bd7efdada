// Stand-in for the AppLovin MAX SDK (an ad service, not served): com.applovin.sdk.AppLovinSdkUtils converts between
// dp and px with the display metrics.
package com.applovin.sdk

import android.content.Context
import kotlin.math.roundToInt

object AppLovinSdkUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun pxToDp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density).roundToInt()

    data class Size(val width: Int, val height: Int)
}

/*
 * Reads the screen width and converts dp to pixels, both from the context's display metrics.
 */
package com.oblebex.rider.utils

import android.content.Context
import kotlin.math.roundToInt

/**
 * Screen measures.
 */
object ScreenUtil {
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun dp2FloatPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    /**
     * Rounds to the nearest pixel: 3 dp at density 2.75 is 8.25, giving 8.
     */
    fun dp2px(context: Context, dp: Float): Int = dp2FloatPx(context, dp).roundToInt()

    fun dp2px(context: Context, dp: Int): Int = dp2px(context, dp.toFloat())
}

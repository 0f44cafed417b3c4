package com.oblebex.rider.utils

import android.content.Context

/**
 * Screen measures.
 */
object ScreenUtil {
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
}

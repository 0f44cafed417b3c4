/*
 * Looks up strings and colours by resource id through ContextProvider's application context, so
 * callers need no Context of their own.
 */
package com.oblebex.rider.extensions

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.oblebex.rider.base.ContextProvider

/**
 * Resources read through the application context.
 */
class ResUtil {
    companion object {
        fun getString(@StringRes id: Int): String = ContextProvider.applicationContext.getString(id)

        fun getColor(@ColorRes id: Int): Int = ContextProvider.applicationContext.getColor(id)
    }
}

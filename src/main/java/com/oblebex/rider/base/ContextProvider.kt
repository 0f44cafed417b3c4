package com.oblebex.rider.base

import android.content.Context

/**
 * The application context, set by RiderApplication at start, for code that has no context of its own.
 */
object ContextProvider {
    lateinit var applicationContext: Context
}

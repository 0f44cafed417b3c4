/*
 * Stores and reads string settings in the private SharedPreferences file rider_prefs; each call
 * opens it through the given context, and writes use apply, so they are saved asynchronously.
 */
package com.oblebex.rider.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value settings, kept in one SharedPreferences file.
 */
object PreferenceUtil {
    private const val FILE_NAME = "rider_prefs"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * A null value removes the key, as the SharedPreferences editor does.
     */
    fun putString(context: Context, key: String, value: String?) {
        prefs(context).edit().putString(key, value).apply()
    }

    fun getString(context: Context, key: String, default: String? = null): String? =
        prefs(context).getString(key, default)

    fun remove(context: Context, key: String) {
        prefs(context).edit().remove(key).apply()
    }
}

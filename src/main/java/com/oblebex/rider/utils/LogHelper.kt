/*
 * Forwards debug, info and error messages with their tag to android.util.Log, through companion
 * functions called as LogHelper.logd and so on.
 */
package com.oblebex.rider.utils

import android.util.Log

/**
 * The app's log calls, by level.
 */
class LogHelper {
    companion object {
        fun logd(tag: String, msg: String) {
            Log.d(tag, msg)
        }

        fun logi(tag: String, msg: String) {
            Log.i(tag, msg)
        }

        fun loge(tag: String, msg: String) {
            Log.e(tag, msg)
        }
    }
}

package com.oblebex.rider.utils

/**
 * Usage events: each is written to the log.
 */
object EventReportHelper {
    fun onEvent(name: String) {
        LogHelper.logi("EventReport", name)
    }
}

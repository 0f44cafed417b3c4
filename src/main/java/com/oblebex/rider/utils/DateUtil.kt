package com.oblebex.rider.utils

import java.time.YearMonth
import java.util.TimeZone

/**
 * Date helpers.
 */
object DateUtil {
    /** This device's offset from UTC now, in seconds. */
    /** The number of days in [month] (1 to 12) of [year]. */
    fun getMonthDays(year: Int, month: Int): Int = YearMonth.of(year, month).lengthOfMonth()

    val timeZoneOffsetSeconds: Int get() = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000
}

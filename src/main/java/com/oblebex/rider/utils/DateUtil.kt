package com.oblebex.rider.utils

import java.util.TimeZone

/**
 * Date helpers.
 */
object DateUtil {
    /** This device's offset from UTC now, in seconds. */
    val timeZoneOffsetSeconds: Int get() = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000
}

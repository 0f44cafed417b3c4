package com.oblebex.rider.utils

import java.util.Locale

/**
 * File helpers.
 */
object FileUtil {
    /** A byte count for people: "512B", "1.5K", "3.9M", "1.2G". */
    fun formatFileSize(size: Long): String {
        val units = listOf("B", "K", "M", "G")
        var value = size.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "${size}B" else String.format(Locale.ROOT, "%.1f%s", value, units[unit])
    }
}

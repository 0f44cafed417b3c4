package com.oblebex.rider.utils

/**
 * Firmware versions.
 */
object VersionHelper {
    /** The version as shown for a kind of device: the numbers, without a build suffix ("2.0.1-b7" shows "2.0.1"). */
    fun getShowVersionName(deviceTypeName: String, version: String): String = version.substringBefore('-')

    /** Whether [remote] is a later dotted version than [local]. */
    fun isNewer(remote: String, local: String): Boolean {
        val r = remote.split('.').map { it.toIntOrNull() ?: 0 }
        val l = local.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(r.size, l.size)) {
            val diff = r.getOrElse(i) { 0 } - l.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }
}

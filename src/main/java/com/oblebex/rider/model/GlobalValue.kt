package com.oblebex.rider.model

import com.oblebex.rider.entity.UserInfo

/**
 * The signed-in session and the rider's settings and position, held in memory for the running app.
 */
object GlobalValue {
    var userToken: String = ""
    var login: Boolean = false
    var userWeight: Float = 0f
    var unitType: Int = 0
    var autoSyncEnable: Boolean = true
    var userLat: Double = 0.0
    var userLon: Double = 0.0
    var userInfo: UserInfo? = null

    /** The rider's FTP (W) and maximum heart rate from the profile; 0 when not set. */
    val FTP: Float get() = (userInfo?.ftp ?: 0).toFloat()
    val MHR: Int get() = userInfo?.mhr ?: 0
}

package com.oblebex.rider.repo.network.api.entity

/**
 * The satellite (ephemeris) data for a device: where to fetch it, when it was made (yyyy-MM-dd), and whether the device needs it
 * now (isUpdate), with how long the current data stays valid.
 */
class GetGNSSInfoResp(
    val url: String = "",
    val updateTime: String = "",
    private val update: Boolean = false,
    val isHour: Boolean = false,
    val remainDay: Int = 0,
) {
    fun isUpdate(): Boolean = update
}

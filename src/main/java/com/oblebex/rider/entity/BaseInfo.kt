package com.oblebex.rider.entity

/**
 * What an M5/M7 reports about itself (its base_info.txt): its state and the rider settings it holds.
 */
data class BaseInfo(val deviceInfo: DeviceInfo, val settingInfo: SettingInfo)

/** Battery (percent), charging, storage (bytes) and the Wi-Fi network the device is on. */
data class DeviceInfo(
    var wifi_name: String = "",
    val isWifiConnected: Boolean = false,
    val bat: Int = 0,
    val charge: Int = 0,
    val space: Long = 0,
    val total_space: Long = 0,
)

/** The rider settings on the device: gender (0 female, 1 male), height (cm), weight (kg), FTP (W), max heart rate, birth date (yyyy-MM-dd). */
data class SettingInfo(
    val gender: Int = 0,
    val height: Int = 0,
    val weight: Float = 0f,
    val ftp: Int = 0,
    val mhr: Int = 0,
    val birth: String = "",
)

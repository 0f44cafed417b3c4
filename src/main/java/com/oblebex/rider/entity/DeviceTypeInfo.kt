package com.oblebex.rider.entity

import androidx.annotation.DrawableRes
import com.oblebex.rider.R
import com.oblebex.rider.model.DeviceType

/**
 * Device categories; these are separate from the model type IDs below.
 */
const val DEVICE_TYPE_NORMAL = 0
const val DEVICE_TYPE_POWER_METER = 1
const val DEVICE_TYPE_RIDE_STATION = 2

/**
 * Negative IDs keep these entries apart from the positive model IDs.
 */
const val DEVICE_TYPE_ID_HEART_RATE_BELT = -1
const val DEVICE_TYPE_ID_RIDE_STATION = -2

const val DEVICE_TYPE_ID_T1 = 1
const val DEVICE_TYPE_ID_H1 = 9
const val DEVICE_TYPE_ID_H2 = 10
const val DEVICE_TYPE_ID_P1 = 5
const val DEVICE_TYPE_ID_T20 = 14
const val DEVICE_TYPE_ID_T2 = 301
const val DEVICE_TYPE_ID_T3 = 501
const val DEVICE_TYPE_ID_T7 = 801
const val DEVICE_TYPE_ID_P6 = 701
const val DEVICE_TYPE_ID_L7 = 401
const val DEVICE_TYPE_ID_F1 = 901
const val DEVICE_TYPE_ID_M1 = 1411
const val DEVICE_TYPE_ID_M2 = 1412
const val DEVICE_TYPE_ID_M3 = 12000
const val DEVICE_TYPE_ID_M5 = 14000

/**
 * A kind of device: its type, the name shown for it, and how a scan recognises it (the advertised name's
 * pattern, and the services it must offer when given).
 */
class DeviceTypeInfo(
    val type: DeviceType,
    val deviceTypeName: String,
    val nameRegex: String,
    val serviceUuids: ArrayList<String>? = null,
) {
    companion object {
        /** The picture of a kind of device. */
        @DrawableRes
        fun getDeviceTypeDrawableByDeviceType(type: DeviceType): Int = when (type) {
            DeviceType.P2, DeviceType.P6 -> R.drawable.img_device_power_meter
            DeviceType.T1, DeviceType.T2, DeviceType.T3, DeviceType.T7, DeviceType.T20, DeviceType.RideStation ->
                R.drawable.img_device_ride_station
            DeviceType.H1, DeviceType.H2, DeviceType.HeartRateBelt -> R.drawable.img_device_heart_rate
            else -> R.drawable.img_device_computer
        }

        /** The shadow under a device's picture. */
        @DrawableRes
        fun getShadowDrawableByDeviceType(type: DeviceType): Int = R.drawable.img_device_shadow
    }
}

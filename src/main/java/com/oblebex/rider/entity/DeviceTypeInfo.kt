package com.oblebex.rider.entity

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
)

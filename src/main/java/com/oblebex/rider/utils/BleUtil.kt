/*
 * Reports, through FastBle's shared BleManager, whether the phone supports BLE and whether
 * Bluetooth is on.
 */
package com.oblebex.rider.utils

import com.clj.fastble.BleManager

/**
 * The phone's Bluetooth.
 */
object BleUtil {
    fun isBluetoothOn(): Boolean = BleManager.getInstance().isBlueEnable()

    fun isSupportBluetooth(): Boolean = BleManager.getInstance().isSupportBle()
}

package com.oblebex.rider.entity

import android.bluetooth.BluetoothGatt
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.model.DeviceType

/**
 * A device the app knows: its advertised name, address and kind, and while it is near, its BLE handle, link and
 * signal, and the name the rider gave it. Kept in the settings as JSON (without the handle and link).
 */
class Device(
    var deviceName: String = "",
    var deviceAddress: String = "",
    var deviceType: DeviceTypeInfo = DeviceTypeInfo(DeviceType.M1, DeviceType.M1.value, ""),
    @Transient var device: BleDevice? = null,
    @Transient var gatt: BluetoothGatt? = null,
    var signal: Int = 0,
    var fakeDeviceName: String? = null,
    @Transient var status: ConnectState = ConnectState.DISCONNECTED,
)

// Stand-ins for FastBle's callbacks (com.clj.fastble, not served): the outcomes of scan, connect, notify, write and
// read, delivered on the main thread.
package com.clj.fastble.callback

import android.bluetooth.BluetoothGatt
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

abstract class BleScanCallback {
    abstract fun onScanStarted(success: Boolean)
    abstract fun onScanning(bleDevice: BleDevice)
    abstract fun onScanFinished(scanResultList: List<BleDevice>)
}

/**
 * Unlike FastBle's BleGattCallback, which extends Android's BluetoothGattCallback, this one
 * extends nothing, so there are no GATT events to override.
 */
abstract class BleGattCallback {
    abstract fun onStartConnect()
    abstract fun onConnectFail(bleDevice: BleDevice, exception: BleException)
    abstract fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt?, status: Int)
    abstract fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice, gatt: BluetoothGatt?, status: Int)
}

abstract class BleNotifyCallback {
    abstract fun onNotifySuccess()
    abstract fun onNotifyFailure(exception: BleException)
    abstract fun onCharacteristicChanged(data: ByteArray)
}

abstract class BleWriteCallback {
    abstract fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray)
    abstract fun onWriteFailure(exception: BleException)
}

abstract class BleReadCallback {
    abstract fun onReadSuccess(data: ByteArray)
    abstract fun onReadFailure(exception: BleException)
}

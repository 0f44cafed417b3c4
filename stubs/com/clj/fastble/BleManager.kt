// Stand-in for FastBle's BleManager (com.clj.fastble, not served): scan, connect, notify, write and read, handed to
// the devices of the stand-in radio (com.oblebex.stubs.device.Radio). Callbacks arrive on the main thread.
package com.clj.fastble

import android.os.Handler
import android.os.Looper
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.oblebex.stubs.device.Radio
import com.oblebex.stubs.device.RadioDevice

class BleManager private constructor() {
    private val main = Handler(Looper.getMainLooper())
    private val connections = mutableMapOf<String, Connection>()
    private var scanning: BleScanCallback? = null

    private inner class Connection(val device: RadioDevice, val bleDevice: BleDevice, val callback: BleGattCallback) :
        RadioDevice.Link {
        val notifying = mutableMapOf<String, BleNotifyCallback>()

        override fun notify(characteristicUuid: String, data: ByteArray) {
            main.post { notifying[characteristicUuid.lowercase()]?.onCharacteristicChanged(data) }
        }

        override fun drop() {
            connections.remove(bleDevice.mac)
            main.post { callback.onDisConnected(false, bleDevice, null, 0) }
        }
    }

    /**
     * Always true in this stub, whereas FastBle checks that the device has the Bluetooth LE system
     * feature.
     */
    fun isSupportBle(): Boolean = true

    fun isBlueEnable(): Boolean = Radio.bluetoothOn

    fun enableBluetooth() {
        Radio.bluetoothOn = true
    }

    /** Reports each device in range once, then the list after the scan time. */
    fun scan(callback: BleScanCallback) {
        scanning = callback
        val found = Radio.devices.filter { it.advertising }.map { BleDevice(it.name, it.mac, it.rssi, it.scanRecord) }
        main.post { callback.onScanStarted(Radio.bluetoothOn) }
        if (!Radio.bluetoothOn) return
        found.forEachIndexed { i, device ->
            main.postDelayed({ if (scanning === callback) callback.onScanning(device) }, (i + 1) * SCAN_INTERVAL_MS)
        }
        main.postDelayed({ if (scanning === callback) finishScan(callback, found) }, SCAN_TIME_MS)
    }

    private fun finishScan(callback: BleScanCallback, found: List<BleDevice>) {
        scanning = null
        callback.onScanFinished(found)
    }

    fun cancelScan() {
        scanning?.let { callback -> main.post { callback.onScanFinished(emptyList()) } }
        scanning = null
    }

    fun connect(bleDevice: BleDevice, callback: BleGattCallback) {
        main.post { callback.onStartConnect() }
        val device = Radio.devices.find { it.mac == bleDevice.mac && it.advertising }
        if (!Radio.bluetoothOn || device == null) {
            main.postDelayed({ callback.onConnectFail(bleDevice, BleException(CODE_TIMEOUT, "connect timeout")) }, CONNECT_TIME_MS)
            return
        }
        val connection = Connection(device, BleDevice(device.name, device.mac, device.rssi), callback)
        connections[bleDevice.mac] = connection
        main.postDelayed({
            device.onConnect(connection)
            // The gatt argument is null here and in both onDisConnected calls, whereas FastBle
            // hands over the connection's BluetoothGatt.
            callback.onConnectSuccess(connection.bleDevice, null, 0)
        }, CONNECT_TIME_MS)
    }

    fun isConnected(bleDevice: BleDevice?): Boolean = bleDevice != null && connections.containsKey(bleDevice.mac)

    fun disconnect(bleDevice: BleDevice) {
        val connection = connections.remove(bleDevice.mac) ?: return
        connection.device.onDisconnect()
        main.post { connection.callback.onDisConnected(true, connection.bleDevice, null, 0) }
    }

    fun notify(bleDevice: BleDevice, serviceUuid: String, characteristicUuid: String, callback: BleNotifyCallback) {
        val connection = connections[bleDevice.mac]
        main.post {
            if (connection == null || !connection.device.canNotify(serviceUuid, characteristicUuid)) {
                callback.onNotifyFailure(BleException(CODE_GATT, "this characteristic not support notify!"))
            } else {
                connection.notifying[characteristicUuid.lowercase()] = callback
                callback.onNotifySuccess()
                connection.device.onNotifyEnabled(characteristicUuid)
            }
        }
    }

    /**
     * Only forgets the callback and returns nothing, whereas FastBle writes the characteristic's
     * descriptor to turn notifications off and returns whether that worked.
     */
    fun stopNotify(bleDevice: BleDevice, serviceUuid: String, characteristicUuid: String) {
        connections[bleDevice.mac]?.notifying?.remove(characteristicUuid.lowercase())
    }

    /** Writes [data] whole (no splitting into packets). */
    fun write(bleDevice: BleDevice, serviceUuid: String, characteristicUuid: String, data: ByteArray, callback: BleWriteCallback) {
        val connection = connections[bleDevice.mac]
        main.post {
            if (connection == null) {
                callback.onWriteFailure(BleException(CODE_GATT, "gatt is null"))
            } else {
                callback.onWriteSuccess(1, 1, data)
                connection.device.onWrite(characteristicUuid, data)
            }
        }
    }

    fun read(bleDevice: BleDevice, serviceUuid: String, characteristicUuid: String, callback: BleReadCallback) {
        val value = connections[bleDevice.mac]?.device?.read(serviceUuid, characteristicUuid)
        main.post {
            if (value == null) callback.onReadFailure(BleException(CODE_GATT, "this characteristic not support read!"))
            else callback.onReadSuccess(value)
        }
    }

    companion object {
        private const val CODE_TIMEOUT = 100
        private const val CODE_GATT = 101
        private const val SCAN_TIME_MS = 3000L
        private const val SCAN_INTERVAL_MS = 200L
        private const val CONNECT_TIME_MS = 100L
        private val instance = BleManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

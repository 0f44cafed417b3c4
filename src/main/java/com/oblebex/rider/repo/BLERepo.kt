/*
 * Wraps FastBle's BleManager for the app: scanning with a name and service filter, connecting, and
 * reading, writing and subscribing to characteristics. Notification subscribers live in listeners,
 * keyed by device MAC and lower-cased characteristic UUID. Only the first registerNotify for a key
 * enables notifications on the device, and each incoming value is fanned out to every
 * NotifyCallback registered under that key. unregisterNotify turns notifications off when the last
 * listener leaves. Connect and disconnect events clear a device's entries, so the next
 * registration enables notifications again.
 */
package com.oblebex.rider.repo

import android.bluetooth.BluetoothGatt
import android.os.Handler
import android.os.Looper
import androidx.core.util.Consumer
import ble.NotifyCallback
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.oblebex.rider.entity.Device
import com.oblebex.rider.entity.DeviceTypeInfo
import java.util.UUID

/**
 * The app's Bluetooth LE access (through FastBle): scan for known kinds of device, connect, and the characteristic
 * operations. Several listeners may share one notifying characteristic; each is removed on its own.
 */
class BLERepo {
    private val ble = BleManager.getInstance()
    /**
     * Used to cancel a scan after its timeout, and to deliver onNotifyEnabled for a key that is
     * already notifying.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Key: (device MAC, lower-cased characteristic UUID). Value: every listener currently
     * registered on that characteristic, in registration order.
     */
    private val listeners = mutableMapOf<Pair<String, String>, MutableList<NotifyCallback>>()

    /** Reports each device whose advertised name (and services, where the kind names them) fits one of [list]. */
    fun searchDevice(
        list: List<DeviceTypeInfo>,
        timeoutMs: Long = 10_000L,
        onSearch: Consumer<Device>,
        onSearchFinished: Consumer<List<Device>>,
    ) {
        // Only the devices that passed the filter during this scan. onSearchFinished gets this
        // list instead of FastBle's unfiltered one.
        val found = mutableListOf<Device>()
        ble.scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {}

            override fun onScanning(bleDevice: BleDevice) {
                // Devices that advertise no name are skipped.
                val name = bleDevice.name ?: return
                // The first kind matches when its name pattern occurs anywhere in the name and all
                // its listed services appear in the advertisement; a kind with no service list
                // matches on name alone. Example: a pattern "M1" matches the name "OB-M1-1234".
                val info = list.firstOrNull { info ->
                    Regex(info.nameRegex).containsMatchIn(name) &&
                        info.serviceUuids.orEmpty().all { it.lowercase() in advertisedServices(bleDevice.scanRecord) }
                } ?: return
                val device = Device(name, bleDevice.mac, info, bleDevice, signal = bleDevice.rssi)
                found += device
                onSearch.accept(device)
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
                onSearchFinished.accept(found)
            }
        })
        // The scan is cancelled from the main looper timeoutMs after it starts, 10 s by default.
        main.postDelayed({ stopSearch() }, timeoutMs)
    }

    /** The 16-bit service UUIDs of an advertisement, in their full form. */
    private fun advertisedServices(scanRecord: ByteArray?): Set<String> {
        // A scan record is a run of AD structures: a length byte, then a type byte and length-1
        // bytes of data. A zero length ends the run.
        val services = mutableSetOf<String>()
        var i = 0
        while (scanRecord != null && i + 1 < scanRecord.size && scanRecord[i] > 0) {
            val length = scanRecord[i].toInt()
            // AD types 2 and 3 are the incomplete and complete lists of 16-bit service UUIDs.
            if (scanRecord[i + 1].toInt() in 2..3) {
                for (j in i + 2 until i + length step 2) {
                    // Each UUID is little-endian: the bytes 0x0D 0x18 give 0x180D.
                    val short = (scanRecord[j].toInt() and 0xFF) or ((scanRecord[j + 1].toInt() and 0xFF) shl 8)
                    // Example: 0x180D becomes 0000180d-0000-1000-8000-00805f9b34fb on the
                    // Bluetooth base UUID. It is lower case, which is why the filter lower-cases
                    // each kind's services before comparing.
                    services += UUID.fromString("%08x-0000-1000-8000-00805f9b34fb".format(short)).toString()
                }
            }
            // Steps past the length byte and the structure's length bytes to the next structure.
            i += length + 1
        }
        return services
    }

    fun stopSearch() = ble.cancelScan()

    fun openBluetooth() = ble.enableBluetooth()

    fun connectDevice(
        device: Device,
        onConnected: (BleDevice, BluetoothGatt?) -> Unit,
        onFail: (BleDevice) -> Unit,
        onDisconnected: (BleDevice, BluetoothGatt?, Boolean) -> Unit,
    ) {
        // A Device found by a scan carries its BleDevice; otherwise one is built from the stored
        // name and address with rssi 0.
        ble.connect(device.device ?: BleDevice(device.deviceName, device.deviceAddress, 0), object : BleGattCallback() {
            override fun onStartConnect() {}

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) = onFail(bleDevice)

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt?, status: Int) {
                // a new link starts with no notifications enabled
                listeners.keys.removeAll { it.first == bleDevice.mac }
                onConnected(bleDevice, gatt)
            }

            override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice, gatt: BluetoothGatt?, status: Int) {
                // A dropped link loses its notifications, so the device's listener lists are
                // discarded before the caller hears of it.
                listeners.keys.removeAll { it.first == device.mac }
                onDisconnected(device, gatt, isActiveDisConnected)
            }
        })
    }

    fun disconnectDevice(device: BleDevice) = ble.disconnect(device)

    /** Adds a listener to a characteristic, enabling its notifications on first use; [onNotifyEnabled] always comes later. */
    fun registerNotify(
        charUuid: String,
        serviceUuid: String,
        device: BleDevice,
        onReceiveData: Consumer<ByteArray>,
        onNotifyEnabled: Consumer<String>,
        onNotifyFail: Consumer<String>? = null,
    ): NotifyCallback {
        // Each registration gets its own NotifyCallback, and that object is the handle the caller
        // must pass back to unregisterNotify.
        val callback = NotifyCallback(charUuid) { onReceiveData.accept(it) }
        // The UUID is lower-cased so that strings differing only in case share one listener list.
        val key = device.mac to charUuid.lowercase()
        val existing = listeners[key]
        if (existing != null) {
            existing += callback
            // Posted rather than called inline, so onNotifyEnabled never runs before
            // registerNotify has returned its handle. The view models read that handle inside this
            // callback.
            main.post { onNotifyEnabled.accept("") }
            return callback
        }
        // The list exists before ble.notify is called, so registrations that arrive while
        // notifications are being enabled join it instead of enabling again.
        listeners[key] = mutableListOf(callback)
        ble.notify(device, serviceUuid, charUuid, object : BleNotifyCallback() {
            override fun onNotifySuccess() = onNotifyEnabled.accept("")

            override fun onNotifyFailure(exception: BleException) {
                // Only this registration's callback is dropped, and only its onNotifyFail is told.
                listeners[key]?.remove(callback)
                onNotifyFail?.accept(exception.description)
            }

            override fun onCharacteristicChanged(data: ByteArray) {
                // The list is copied before iterating, so a listener that unregisters from inside
                // onData does not disturb the loop.
                listeners[key]?.toList()?.forEach { it.onData(data) }
            }
        })
        return callback
    }

    /** Removes one listener; the characteristic stops notifying when none is left. */
    fun unregisterNotify(charUuid: String, device: BleDevice, callback: NotifyCallback) {
        val key = device.mac to charUuid.lowercase()
        // An unknown key is ignored: one never registered, or one cleared by a connect or
        // disconnect.
        val remaining = listeners[key] ?: return
        remaining -= callback
        // Notifications are turned off on the device only when the last listener for this
        // characteristic has left.
        if (remaining.isEmpty()) {
            listeners.remove(key)
            ble.stopNotify(device, BleConfig.UUID_SERVICE_UART, charUuid)
        }
    }

    fun writeCharacterData(
        charUuid: String,
        serviceUuid: String,
        device: BleDevice,
        data: ByteArray,
        onSuccess: Consumer<String>? = null,
        onError: Consumer<String>? = null,
    ) {
        ble.write(device, serviceUuid, charUuid, data, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                // FastBle may write long data as several packets. Success is reported once, when
                // the last packet is written (current == total).
                if (current == total) onSuccess?.accept("")
            }

            override fun onWriteFailure(exception: BleException) {
                onError?.accept(exception.description)
            }
        })
    }

    /** Reads a characteristic whose value is one unsigned byte (a percentage). */
    fun readCharacterData(
        charUuid: String,
        serviceUuid: String,
        device: BleDevice,
        onSuccess: Consumer<Int>,
        onFail: Consumer<String>,
    ) = readCharacterBytes(charUuid, serviceUuid, device, Consumer { onSuccess.accept(it[0].toInt() and 0xFF) }, onFail)

    /**
     * Delivers the characteristic's raw value; readCharacterData here and readString in
     * M1ViewModel build on it.
     */
    fun readCharacterBytes(
        charUuid: String,
        serviceUuid: String,
        device: BleDevice,
        onSuccess: Consumer<ByteArray>,
        onFail: Consumer<String>,
    ) {
        ble.read(device, serviceUuid, charUuid, object : BleReadCallback() {
            override fun onReadSuccess(data: ByteArray) = onSuccess.accept(data)

            override fun onReadFailure(exception: BleException) = onFail.accept(exception.description)
        })
    }
}

// Stand-in for FastBle's BleDevice (com.clj.fastble, not served): a device seen in a scan, with its advertised name,
// address and signal.
package com.clj.fastble.data

class BleDevice(val name: String?, val mac: String, val rssi: Int, val scanRecord: ByteArray? = null) {
    val key: String get() = name + mac
}

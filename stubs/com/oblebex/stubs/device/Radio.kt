// Part of the device stand-in: the air around the phone. The host (start command, tests) puts stand-in devices in
// range here and may switch the phone's Bluetooth off; the FastBle stand-in scans and connects through it.
package com.oblebex.stubs.device

object Radio {
    @Volatile
    var bluetoothOn = true

    val devices = mutableListOf<RadioDevice>()
}

/** A device the FastBle stand-in can find and talk to. */
interface RadioDevice {
    /** How the device sends to the phone while connected. */
    interface Link {
        fun notify(characteristicUuid: String, data: ByteArray)

        /** The device ends the connection. */
        fun drop()
    }

    val name: String
    val mac: String
    val rssi: Int
    val advertising: Boolean

    /** The advertisement: the 16-bit service UUIDs it lists. */
    val scanRecord: ByteArray?

    fun onConnect(link: Link)
    fun onDisconnect()
    fun canNotify(serviceUuid: String, characteristicUuid: String): Boolean
    fun onNotifyEnabled(characteristicUuid: String)
    fun onWrite(characteristicUuid: String, data: ByteArray)
    fun read(serviceUuid: String, characteristicUuid: String): ByteArray?
}

package ble

/**
 * A listener on a notifying characteristic, as registered with the BLE repository: it keeps receiving until it is
 * unregistered.
 */
class NotifyCallback(val characteristicUuid: String, internal val onData: (ByteArray) -> Unit)

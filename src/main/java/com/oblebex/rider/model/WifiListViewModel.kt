package com.oblebex.rider.model

import androidx.core.util.Consumer
import androidx.lifecycle.ViewModel
import ble.NotifyCallback
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.base.RepositoryFactory
import com.oblebex.rider.repo.BLERepo
import com.oblebex.rider.repo.BleConfig

/**
 * The device's Wi-Fi: listens to the device's answers (0004) while its Wi-Fi screens are used.
 */
class WifiListViewModel : ViewModel() {
    private val repo = RepositoryFactory.getRepository(BLERepo::class.java)
    private var listener: Pair<BleDevice, NotifyCallback>? = null

    /** Starts listening to [device]; [cb] tells whether it could. */
    fun registerNotify(device: BleDevice, cb: (Boolean) -> Unit) {
        if (listener != null) return cb(true)
        var callback: NotifyCallback? = null
        callback = repo.registerNotify(
            BleConfig.UUID_CHARACTER_UART_READ_WRITE, BleConfig.UUID_SERVICE_UART, device,
            Consumer { }, Consumer {
                listener = device to callback!!
                cb(true)
            }, Consumer { cb(false) },
        )
    }

    override fun onCleared() {
        listener?.let { (device, callback) -> repo.unregisterNotify(BleConfig.UUID_CHARACTER_UART_READ_WRITE, device, callback) }
    }
}

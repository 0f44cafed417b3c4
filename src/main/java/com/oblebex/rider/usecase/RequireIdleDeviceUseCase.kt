/*
 * Decides whether the stopwatch device held by GlobalViewModel can be handed to a caller, stopping
 * at the first failed check and reporting it through the callback. The checks run in order:
 * connection, then support, then any running FIT sync, which is paused before onRequired gets the
 * BleDevice.
 */
package com.oblebex.rider.usecase

import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.entity.Device
import com.oblebex.rider.ext.isConnected
import com.oblebex.rider.model.GlobalViewModel

class RequireIdleDeviceUseCase {

    operator fun invoke(viewModel: GlobalViewModel, callback: RequireIdleDeviceCallback) {
        val device = viewModel.mStopWatchDevice.value
        val bleDevice = device?.device

        // Whether the BLE manager reports the device as connected
        val isBleConnected = bleDevice != null && BleManager.getInstance().isConnected(bleDevice)

        // Both the entity's own flag and BleManager must report a connection; a null entity or
        // inner device counts as not connected.
        if (device == null || bleDevice == null || !device.isConnected() || !isBleConnected) {
            callback.onDeviceNotConnect()
            return
        }
        if (!callback.isDeviceSupport(device)) {
            callback.onDeviceNotSupport()
            return
        }
        if (viewModel.isSyncingFit()) {
            // Here onRequired runs from the pause callback instead of directly.
            viewModel.pauseSyncFitFiles {
                callback.onRequired(bleDevice)
            }
            return
        }
        callback.onRequired(bleDevice)
    }

    interface RequireIdleDeviceCallback {
        fun isDeviceSupport(device: Device): Boolean
        fun onDeviceNotSupport()
        fun onDeviceNotConnect()
        fun onRequired(device: BleDevice)
    }
}

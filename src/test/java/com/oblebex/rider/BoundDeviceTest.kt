/*
 * Prepares the device screen for subclasses: bound replaces the radio's devices with one
 * BikeComputer holding one ride, saves it as the connected device in preferences, optionally
 * grants the Bluetooth permissions, and launches MainActivity, whose device tab must then hold
 * exactly one DeviceDetailFragment. connected waits first for GlobalViewModel to report the
 * connection and then for the screen's status text.
 */
package com.oblebex.rider

import android.Manifest
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.google.gson.Gson
import com.oblebex.rider.entity.ConnectState
import com.oblebex.rider.entity.Device
import com.oblebex.rider.model.DeviceListViewModel
import com.oblebex.rider.model.DeviceType
import com.oblebex.rider.model.GlobalViewModel
import com.oblebex.rider.ui.activity.MainActivity
import com.oblebex.rider.ui.fragment.DeviceDetailFragment
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.PreferenceUtil
import com.oblebex.stubs.device.BikeComputer
import com.oblebex.stubs.device.Radio
import org.robolectric.Shadows.shadowOf

/** Tests that start on the device screen in MainActivity's device tab, with the device stand-in bound and in range. */
abstract class BoundDeviceTest : AppTest() {
    /**
     * Taken from the application's ViewModelStore, so it is shared across activities rather than
     * tied to one.
     */
    val model: GlobalViewModel by lazy { ViewModelProvider(app as ViewModelStoreOwner)[GlobalViewModel::class.java] }
    lateinit var computer: BikeComputer

    fun bound(type: DeviceType, name: String, grant: Boolean = true): DeviceDetailFragment {
        // The address ends in the type's ordinal, so each type gets its own address; the recorded
        // ride gives the first sync one file to upload.
        computer = BikeComputer(name, "C0:FF:EE:00:01:0${type.ordinal}", type.value).apply { recordRide("20261201083000", 1500) }
        Radio.devices.clear()
        Radio.devices += computer
        val device = Device(computer.name, computer.mac, DeviceListViewModel().getDeviceTypeInfo(type)!!)
        PreferenceUtil.putString(app, Constant.CONNECTED_DEVICE, Gson().toJson(device))
        if (grant) shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
        )
        val main = launch(MainActivity::class.java)
        return main.supportFragmentManager.fragments.filterIsInstance<DeviceDetailFragment>().single()
    }

    fun connected(screen: DeviceDetailFragment) {
        waitUntil("the connection") { model.mStopWatchDevice.value?.status == ConnectState.CONNECTED }
        waitUntil("the screen to show it") { screen.mBinding.tvStatus.text.toString() == "Connected" }
    }
}

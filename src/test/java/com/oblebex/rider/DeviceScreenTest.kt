/*
 * Checks what DeviceDetailFragment shows and starts once BoundDeviceTest has bound a BikeComputer:
 * its name, state, battery, version and storage, reconnection after a drop, the sync indicator,
 * firmware upgrades, satellite data, permissions and the menu rows. Most tests wait on the
 * screen's texts, while some drive GlobalViewModel directly and then check the screen. Dialogs are
 * answered through dialogWith, and started screens are read from the activity's queue of started
 * intents.
 */
package com.oblebex.rider

import android.content.pm.PackageManager
import com.oblebex.rider.entity.SyncState
import com.oblebex.rider.model.DeviceType
import com.clj.fastble.BleManager
import com.oblebex.rider.ui.activity.DeviceAboutActivity
import com.oblebex.rider.ui.activity.FitRecordListActivity
import com.oblebex.rider.ui.activity.WifiListActivity
import com.oblebex.rider.ui.activity.pageconfig.M5PageConfigMenuActivity
import com.oblebex.rider.ui.device.course.DeviceCoursesActivity
import com.oblebex.rider.ui.device.segments.DeviceSegmentsActivity
import com.oblebex.rider.ui.device.setting.OtherSettingActivity
import com.oblebex.rider.utils.FileUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The device screen in MainActivity's device tab, with the device stand-in bound and in range. */
class DeviceScreenTest : BoundDeviceTest() {
    @Test
    fun screenShowsTheDeviceItsStateBatteryAndVersion() {
        val screen = bound(DeviceType.M3, "OBLEBEX M3 AB123")
        connected(screen)
        // The texts are read only after both the connection and the firmware version show.
        waitUntil("the version") { screen.mBinding.tvFirmwareVersion.text.toString() == "v2.0.1" }
        val shown = texts(screen.mBinding.root)
        assertTrue(shown.containsAll(listOf("M3", "OBLEBEX M3 AB123", "80%", "Connected")))
    }

    @Test
    fun m5ScreenShowsItsStorageAndMenus() {
        val screen = bound(DeviceType.M5, "OBLEBEX M5 AB123")
        connected(screen)
        waitUntil("the storage") { screen.mBinding.tvStorage.text.startsWith("Free") }
        // The free part is formatted by FileUtil from the computer's free bytes, while the total
        // is expected as the fixed text "4.0M".
        assertEquals("Free ${FileUtil.formatFileSize(computer.freeBytes)} / 4.0M", screen.mBinding.tvStorage.text.toString())
        assertTrue(screen.mBinding.llMenu.isShown && screen.mBinding.llWifi.isShown)
    }

    @Test
    fun lostDeviceIsReconnectedByTheButtonAndSyncsAgain() {
        val screen = bound(DeviceType.M3, "OBLEBEX M3 AB123")
        connected(screen)
        // The bound ride must be uploaded and the sync finished before the drop, so the later
        // check concerns only the new ride.
        waitUntil("the first upload") { server.devices.uploadsOf(computer.name).size == 1 && !model.isSyncingFit() }
        // Advertising stays off while the ride is recorded, so the device can only be found again
        // once it is switched back on before the tap.
        computer.advertising = false
        BleManager.getInstance().disconnect(model.connectedBikeComputer!!)
        waitUntil("the reconnect button") { screen.mBinding.tvReconnect.isShown }
        computer.recordRide("20261202083000", 500)
        computer.advertising = true
        screen.mBinding.tvReconnect.performClick()
        connected(screen)
        // The ride recorded while disconnected is named by its start time plus ".fit" and must
        // reach the server after the reconnect.
        waitUntil("the ride recorded while away") { server.devices.uploadsOf(computer.name).any { it.fileName == "20261202083000.fit" } }
    }

    @Test
    fun recordsSyncShowsItsIndicatorUntilUploaded() {
        val screen = bound(DeviceType.M3, "OBLEBEX M3 AB123")
        connected(screen)
        waitUntil("the first upload") { server.devices.uploadsOf(computer.name).size == 1 && !model.isSyncingFit() }
        computer.recordRide("20261202083000", 40_000)
        // the screen's observer came first, so this one sees the screen as the sync starts
        var shownWhileSyncing = false
        model.syncingFit.observeForever { if (it == SyncState.SYNCING) shownWhileSyncing = screen.mBinding.ivRecordLoading.isShown }
        // The sync is started through the view model, not the screen, yet the screen's indicator
        // must still follow it.
        model.fetchFitRecordsFromDevice(model.connectedBikeComputer!!)
        waitUntil("the upload") { server.devices.uploadsOf(computer.name).size == 2 }
        waitUntil("the indicator to go") { !screen.mBinding.ivRecordLoading.isShown }
        assertTrue(shownWhileSyncing)
    }

    @Test
    fun newerFirmwareIsOfferedAndInstalledOnTheDevice() {
        // The newer firmware is on the server before binding, and the test expects the offer
        // dialog without any tap.
        server.devices.publishFirmware("M3", "2.1.0", "Faster sync")
        val screen = bound(DeviceType.M3, "OBLEBEX M3 AB123")
        dialogWith("New firmware v2.1.0", tap = "Upgrade")
        waitUntil("the upgrade") { computer.softwareVersion == "2.1.0" }
        dialogWith("Upgraded")
        waitUntil("the new version on screen") { screen.mBinding.tvFirmwareVersion.text.toString() == "v2.1.0" }
    }

    @Test
    fun m5OnWifiIsUpgradedOverWifi() {
        registerAccount("rider@mail.com", "password1")
        server.devices.publishFirmware("M5", "2.1.0", "Faster sync")
        bound(DeviceType.M5, "OBLEBEX M5 AB123")
        // With a Wi-Fi network named on the device, the test expects a second dialog offering the
        // upgrade over Wi-Fi.
        computer.wifiName = "home"
        dialogWith("New firmware v2.1.0", tap = "Upgrade")
        dialogWith("Upgrade over Wi-Fi", tap = "Upgrade over Wi-Fi")
        waitUntil("the upgrade") { computer.softwareVersion == "2.1.0" }
    }

    @Test
    fun satelliteDataValidityIsShown() {
        val screen = bound(DeviceType.M3, "OBLEBEX M3 AB123")
        waitUntil("the validity") { screen.mBinding.tvUpdateTime.text.toString() == "Expired" }
        var saved = false
        // Reports the satellite data as saved without sending anything; the new validity is only
        // expected on screen after the drop and reconnect that follow.
        model.saveGNSSInfo(androidx.core.util.Consumer { saved = true }, androidx.core.util.Consumer { })
        waitUntil("the report") { saved }
        BleManager.getInstance().disconnect(model.connectedBikeComputer!!)
        waitUntil("the reconnect button") { screen.mBinding.tvReconnect.isShown }
        screen.mBinding.tvReconnect.performClick()
        waitUntil("the new validity") { screen.mBinding.tvUpdateTime.text.toString() == "Valid for 7 days" }
    }

    @Test
    fun satelliteDataRowSendsTheDataToTheDevice() {
        val screen = bound(DeviceType.M3, "OBLEBEX M3 AB123")
        waitUntil("the validity") { screen.mBinding.tvUpdateTime.text.toString() == "Expired" }
        screen.mBinding.llPositionSync.performClick()
        dialogWith("Update the satellite data?", tap = "Confirm")
        waitUntil("the new validity") { screen.mBinding.tvUpdateTime.text.toString() == "Valid for 7 days" }
        // The bytes the computer received must equal the server's file exactly.
        assertArrayEquals(server.devices.file("ephemeris_DF.bin"), computer.received["ephemeris_DF.bin"])
        // The second tap follows simulated time, and with the data now current the row answers
        // with a toast instead of a dialog.
        pause()
        screen.mBinding.llPositionSync.performClick()
        waitUntil("the answer") { latestToast() == "The satellite data is up to date" }
    }

    @Test
    fun menuRowsOpenTheirScreens() {
        val screen = bound(DeviceType.M5, "OBLEBEX M5 AB123")
        connected(screen)
        // The menu rows start faded; full alpha on one row is taken as all of them being usable.
        waitUntil("the menus to be usable") { screen.mBinding.tvRoadBook.alpha == 1f }
        // Different rows may open the same screen, so each click is checked against the one intent
        // it queued.
        val rows = mapOf(
            screen.mBinding.tvRecord to FitRecordListActivity::class.java,
            screen.mBinding.tvRoadBook to DeviceSegmentsActivity::class.java,
            screen.mBinding.tvStage to DeviceSegmentsActivity::class.java,
            screen.mBinding.tvMenuTrainCourse to DeviceCoursesActivity::class.java,
            screen.mBinding.tvMenuPageConfig to M5PageConfigMenuActivity::class.java,
            screen.mBinding.llHardwareSoftware to DeviceAboutActivity::class.java,
            screen.mBinding.imgMenu to WifiListActivity::class.java,
            screen.mBinding.llWifi to WifiListActivity::class.java,
        )
        rows.forEach { (row, screenClass) ->
            row.performClick()
            // startedIntent takes the next intent off the queue, so each iteration sees only the
            // start its own click caused.
            assertEquals(screenClass.name, startedIntent(screen.requireActivity())?.component?.className)
        }
        screen.mBinding.tvMenuOtherSetting.performClick()
        // This row starts its screen for a result, which Robolectric records in a separate queue.
        assertEquals(OtherSettingActivity::class.java.name, shadowOf(screen.requireActivity()).nextStartedActivityForResult.intent.component?.className)
    }

    @Test
    fun deniedBluetoothPermissionIsAskedForAgain() {
        val screen = bound(DeviceType.M3, "OBLEBEX M3 AB123", grant = false)
        dialogWith("Allow Bluetooth", tap = "Allow")
        val request = shadowOf(screen.requireActivity()).lastRequestedPermission
        // the system, after a first refusal, lets the app explain before asking again
        request.requestedPermissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        val refused = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        screen.requireActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused)
        dialogWith("Permission denied")
        // Granted before "Try again" so that the retried check passes and the device connects.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        dialogWith("Permission denied", tap = "Try again")
        connected(screen)
    }
}

/*
 * Exercises the device layer through GlobalViewModel, DeviceDetailViewModel and the use cases,
 * without the device screen, against BikeComputer and BackendServer. connect replaces the radio's
 * devices with one fresh computer, asks the application-scoped GlobalViewModel to connect, and
 * returns the device once it reports CONNECTED; sync then fetches the device's files and waits for
 * both the server uploads and the synced state. Callback calls are awaited by polling a captured
 * value, suspend calls through AppTest's await.
 */
package com.oblebex.rider

import android.content.ContentValues
import androidx.core.util.Consumer
import com.clj.fastble.data.BleDevice
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.google.gson.Gson
import com.oblebex.rider.entity.ConnectState
import com.oblebex.rider.entity.Device
import com.oblebex.rider.entity.SyncState
import com.oblebex.rider.model.CyclingCadenceHelper
import com.oblebex.rider.model.DeviceDetailViewModel
import com.oblebex.rider.model.DeviceListViewModel
import com.oblebex.rider.model.DeviceType
import com.oblebex.rider.model.GlobalViewModel
import com.oblebex.rider.repo.local.db.ObleBexDatabase
import com.oblebex.rider.repo.network.api.entity.GetGNSSInfoResp
import com.oblebex.rider.ui.activity.MainActivity
import com.oblebex.rider.ui.activity.SplashActivity
import com.oblebex.rider.ui.fragment.DeviceDetailFragment
import com.oblebex.rider.ui.fragment.DeviceSearchFragment
import com.oblebex.rider.usecase.RequireIdleDeviceUseCase
import com.oblebex.rider.usecase.SendFileUseCase
import com.oblebex.rider.usecase.SyncUnifiedInfoUseCase
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.FileSendHelper
import com.oblebex.rider.utils.PreferenceUtil
import com.oblebex.stubs.device.BikeComputer
import com.oblebex.stubs.device.Radio
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** The device core, from GlobalViewModel's public calls, against the device and backend stand-ins. */
class DeviceTest : AppTest() {
    private lateinit var computer: BikeComputer
    private val model: GlobalViewModel by lazy { ViewModelProvider(app as ViewModelStoreOwner)[GlobalViewModel::class.java] }

    private fun connect(type: DeviceType, name: String): Device {
        // Each type gets an address ending in its ordinal; each test records the rides it needs.
        computer = BikeComputer(name, "C0:FF:EE:00:00:0${type.ordinal}", type.value)
        Radio.devices.clear()
        Radio.devices += computer
        val device = Device(computer.name, computer.mac, DeviceListViewModel().getDeviceTypeInfo(type)!!)
        model.connectDevice(device, true, true)
        waitUntil("the connection") { model.mStopWatchDevice.value?.status == ConnectState.CONNECTED }
        return model.mStopWatchDevice.value!!
    }

    /**
     * uploads is the total count on the server for this device, not the new ones: after a third
     * ride a second sync waits for 3. Records must also number one per file on the device, each
     * SYNCED.
     */
    private fun sync(device: Device, uploads: Int) {
        model.fetchFitRecordsFromDevice(device.device!!)
        waitUntil("the uploads") { server.devices.uploadsOf(computer.name).size == uploads }
        waitUntil("the records synced") {
            model.fitRecords.value?.let { records -> records.size == computer.files.size && records.all { it.state == SyncState.SYNCED } } == true
        }
    }

    @Test
    fun rideFilesAreSyncedAndUploadedOnce() {
        val device = connect(DeviceType.M5, "OBLEBEX M5 AB123")
        computer.recordRide("20261201083000", 3000)
        computer.recordRide("20261202090000", 500)
        sync(device, 2)
        val upload = server.devices.uploadsOf(computer.name).first { it.fileName == "20261201083000.fit" }
        assertArrayEquals(computer.files["20261201083000.fit"], upload.bytes)
        computer.recordRide("20261203070000", 100)
        sync(device, 3)
        // The second sync uploads only the new ride: the count rises by one and that ride is last.
        assertEquals("20261203070000.fit", server.devices.uploadsOf(computer.name).last().fileName)
    }

    @Test
    fun blockWithBadCrcIsAskedForAgain() {
        val device = connect(DeviceType.M1, "M1_AB12")
        computer.recordRide("20261201083000", 2000)
        computer.corruptNextBlock = true
        sync(device, 1)
        // The computer spoils block 1 once: it is sent twice, first flagged false and then true,
        // and the server still receives the whole intact file.
        assertEquals(listOf(1 to false, 1 to true), computer.blocksSent.take(2))
        assertArrayEquals(computer.files["20261201083000.fit"], server.devices.uploadsOf(computer.name).single().bytes)
    }

    @Test
    fun powerMeterFilesAreCleared() {
        val device = connect(DeviceType.P6, "CYCPLUS P6 123")
        computer.recordRide("20261201083000", 100)
        model.fetchFitRecordsFromDevice(device.device!!)
        waitUntil("the file list") { model.fitRecords.value?.size == 1 }
        // clearAllFits returns true on success; afterwards the device holds no files and the
        // reported storage state equals its free and total bytes.
        assertTrue(await { model.clearAllFits(device.device!!) })
        assertTrue(computer.files.isEmpty())
        assertEquals(computer.freeBytes to computer.totalBytes, model.deviceStorageState.value)
    }

    @Test
    fun ephemerisIsFetchedSentAndReported() {
        val device = connect(DeviceType.M3, "OBLEBEX M3 AB123")
        // Waits for the success callback only; the error callback does nothing, so a failure shows
        // as a timeout.
        fun info(): GetGNSSInfoResp {
            var info: GetGNSSInfoResp? = null
            model.getGNSSInfo(Consumer { info = it }, Consumer { })
            waitUntil("the satellite data") { info != null }
            return info!!
        }
        val first = info()
        // The test expects isUpdate true before the report below and false after it.
        assertTrue(first.isUpdate())
        var path: String? = null
        model.downloadFile(first.url, Consumer { path = it }, Consumer { })
        waitUntil("the download") { path != null }
        // The downloaded file goes to the device through FileSendHelper and must arrive as the
        // server's ephemeris_DF.bin.
        await { FileSendHelper.sendFile(path!!, device.device!!) {} }
        assertArrayEquals(server.devices.file("ephemeris_DF.bin"), computer.received["ephemeris_DF.bin"])
        var saved = false
        model.saveGNSSInfo(Consumer { saved = true }, Consumer { })
        waitUntil("the report") { saved }
        assertFalse(info().isUpdate())
    }

    @Test
    fun fileIsSentInBlocksOnceTheSyncIsPaused() {
        val device = connect(DeviceType.M5, "OBLEBEX M5 AB123")
        // The ride sync must be running when the transfer asks for the device: the test waits
        // until its first blocks have been sent.
        computer.recordRide("20261201083000", 40_000)
        model.fetchFitRecordsFromDevice(device.device!!)
        waitUntil("the ride's blocks") { computer.blocksSent.isNotEmpty() }
        // 2500 bytes whose values count up and wrap after 255, so a lost or reordered block
        // changes the content.
        val file = File(app.filesDir, "route.gpx").apply { writeBytes(ByteArray(2500) { it.toByte() }) }
        val progress = mutableListOf<Int>()
        var idle: BleDevice? = null
        // onRequired hands over the device once it can take a transfer; the other callbacks are
        // empty, so those cases show as a timeout.
        RequireIdleDeviceUseCase()(model, object : RequireIdleDeviceUseCase.RequireIdleDeviceCallback {
            override fun isDeviceSupport(device: Device) = true
            override fun onDeviceNotSupport() {}
            override fun onDeviceNotConnect() {}
            override fun onRequired(device: BleDevice) { idle = device }
        })
        waitUntil("the device handed over") { idle != null }
        assertTrue(await { SendFileUseCase()(idle!!, file) { progress += it } }.isSuccess)
        assertArrayEquals(file.readBytes(), computer.received["route.gpx"])
        assertEquals(100, progress.last())
    }

    @Test
    fun unifiedInfoWaitsForTheRidersConfirmation() {
        registerAccount("rider@mail.com", "password1")
        val device = connect(DeviceType.M5, "OBLEBEX M5 AB123")
        // The computer then holds the unified info until answerUnifiedInfo is called, so the flow
        // first reports WAIT_CONFIRM and, after the answer, SYNC_CONFIRM.
        computer.askBeforeUnifiedInfo = true
        val states = mutableListOf<SyncUnifiedInfoUseCase.State>()
        val flow = DeviceDetailViewModel().syncUnifiedInfo(device.device!!)
        kotlinx.coroutines.MainScope().launch { flow.collect { states += it } }
        waitUntil("the prompt") { states.isNotEmpty() }
        computer.answerUnifiedInfo(true)
        waitUntil("the answer") { states.size == 2 }
        assertEquals(listOf(SyncUnifiedInfoUseCase.State.WAIT_CONFIRM, SyncUnifiedInfoUseCase.State.SYNC_CONFIRM), states)
        val info = computer.received["unified_info.txt"]!!
        // The file sent is 326 bytes, and bytes 16 to 23 hold the signed-in user's id as a
        // little-endian long.
        assertEquals(326, info.size)
        assertEquals(server.users.account("rider@mail.com")!!.userId, java.nio.ByteBuffer.wrap(info, 16, 8).order(java.nio.ByteOrder.LITTLE_ENDIAN).long)
    }

    @Test
    fun unifiedInfoThatCannotBeSentFailsTheSync() {
        // nobody signed in: there is no rider to write into the file
        val device = connect(DeviceType.M5, "OBLEBEX M5 AB123")
        // runCatching inside await keeps the failure as a value; toList collects the whole flow,
        // so any error thrown during it ends up here.
        val outcome = await { runCatching { DeviceDetailViewModel().syncUnifiedInfo(device.device!!).toList() } }
        assertTrue(outcome.toString(), outcome.isFailure)
    }

    @Test
    fun baseInfoIsReadAndTheProfileWritten() {
        val device = connect(DeviceType.M5, "OBLEBEX M5 AB123")
        computer.wifiName = "home"
        val viewModel = DeviceDetailViewModel()
        val info = await { viewModel.readBaseInfo(device.device!!) }.getOrThrow()
        assertEquals("home", info.deviceInfo.wifi_name)
        // The local profile passed in has ftp 250 and height 178; the test expects the remote side
        // to carry weight 72 and the device side the local ftp, which sync2Device then writes into
        // the computer's settings.
        val compared = await { viewModel.compareUserProfile(info.settingInfo, com.oblebex.rider.entity.UserInfo(ftp = 250, height = 178)) }
        assertEquals(72f, compared.remote!!.weight)
        assertEquals(250, compared.device!!.ftp)
        await { viewModel.sync2Device(device.device!!, compared.device!!) }
        assertEquals(250, computer.settings.getInt("ftp"))
    }

    @Test
    fun logoutClearsTheSessionAndOpensTheLauncher() {
        registerAccount("rider@mail.com", "password1")
        connect(DeviceType.M5, "OBLEBEX M5 AB123")
        // Stores the connected device as JSON, so logout has a saved device to clear.
        PreferenceUtil.putString(app, Constant.CONNECTED_DEVICE, Gson().toJson(model.mStopWatchDevice.value))
        val db = ObleBexDatabase.getInstance()
        db.writableDatabase.insert(ObleBexDatabase.RECORD_INFO, null, ContentValues().apply { put("data", "{}") })
        model.logout()
        waitUntil("the tables to be cleared") { db.readableDatabase.rawQuery("SELECT * FROM record_info", null).use { it.count == 0 } }
        assertNull(PreferenceUtil.getString(app, Constant.TOKEN))
        assertNull(PreferenceUtil.getString(app, Constant.CONNECTED_DEVICE))
        assertEquals(SplashActivity::class.java.name, org.robolectric.Shadows.shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun cadenceComesFromTwoMeasurements() {
        val helper = CyclingCadenceHelper()
        // A cycling speed and cadence measurement: flags 3 mark wheel and crank data present, six
        // zero bytes fill the wheel revolutions and wheel time, then the cumulative crank
        // revolutions and last crank event time (in 1/1024 s), each 16-bit little-endian.
        fun measurement(crankRevs: Int, crankTime: Int) =
            byteArrayOf(3, 0, 0, 0, 0, 0, 0, crankRevs.toByte(), (crankRevs shr 8).toByte(), crankTime.toByte(), (crankTime shr 8).toByte())
        // The first measurement has nothing to compare with, so the cadence is 0.
        assertEquals(0, helper.calculateCadence(measurement(10, 1024)))
        // 12 − 10 = 2 revolutions over (3072 − 1024) / 1024 = 2 s gives 60 revolutions per minute.
        assertEquals(60, helper.calculateCadence(measurement(12, 3072)))
        // the 16-bit crank count and event time (64 s) roll over: 4 revolutions in 2 s
        val rolledOver = CyclingCadenceHelper()
        rolledOver.calculateCadence(measurement(65535, 64512))
        // Counted modulo 65536: 3 + 65536 − 65535 = 4 revolutions and 1024 + 65536 − 64512 = 2048
        // ticks, so 4 × 60 / 2 = 120.
        assertEquals(120, rolledOver.calculateCadence(measurement(3, 1024)))
    }

    @Test
    fun deviceTabListsFoundDevicesAndBindsTheTappedOne() {
        // The device tab opens on DeviceSearchFragment, whose rows are labelled with the name and
        // then the type in parentheses.
        computer = BikeComputer("OBLEBEX M5 AB123", "C0:FF:EE:00:00:05", "M5")
        Radio.devices.clear()
        Radio.devices += computer
        val main = launch(MainActivity::class.java)
        val search = main.supportFragmentManager.fragments.filterIsInstance<DeviceSearchFragment>().single()
        waitUntil("the device in the list") { "OBLEBEX M5 AB123 (M5)" in texts(search.mBinding.deviceList) }
        tapText(search.mBinding.deviceList, "OBLEBEX M5 AB123 (M5)")
        waitUntil("the connection") { model.mStopWatchDevice.value?.status == ConnectState.CONNECTED }
        // The binding is saved: the stored connected-device JSON contains the computer's address.
        assertTrue(PreferenceUtil.getString(app, Constant.CONNECTED_DEVICE)!!.contains(computer.mac))
        // the device tab now shows the device's screen
        waitUntil("the device screen") {
            main.supportFragmentManager.fragments.filterIsInstance<DeviceDetailFragment>().singleOrNull()?.takeIf { it.isVisible }
                ?.let { texts(it.mBinding.root).containsAll(listOf("OBLEBEX M5 AB123", "80%", "Connected")) } == true
        }
    }
}

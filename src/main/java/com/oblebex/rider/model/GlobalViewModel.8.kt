package com.oblebex.rider.model

import android.content.Intent
import android.os.Handler
import android.util.Log
import androidx.core.util.Consumer
import androidx.lifecycle.MutableLiveData
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.base.BaseViewModel
import com.oblebex.rider.base.ContextProvider
import com.oblebex.rider.base.livedata.UnPeekLiveData
import com.oblebex.rider.entity.ConnectState
import com.oblebex.rider.entity.CourseModel
import com.oblebex.rider.entity.Device
import com.oblebex.rider.entity.FITRecord
import com.oblebex.rider.entity.SyncState
import com.oblebex.rider.extensions.className
import com.oblebex.rider.model.devices.FIT_LIST_FILE_NAME
import com.oblebex.rider.model.devices.SyncFitFileProgress
import com.oblebex.rider.repo.DeviceRepo
import com.oblebex.rider.repo.network.api.entity.GetGNSSInfoResp
import com.oblebex.rider.ui.activity.SplashActivity
import com.oblebex.rider.utils.ByteUtil
import com.oblebex.rider.utils.EventReportHelper
import com.oblebex.rider.utils.LogHelper
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class GlobalViewModel : BaseViewModel() {
    val TAG: String = className()
    private lateinit var deviceRepo: DeviceRepo
    private lateinit var mCourseModel: UnPeekLiveData<CourseModel>
    private lateinit var mStopWatchDevice: UnPeekLiveData<Device>
    private lateinit var mRideStationDevice: UnPeekLiveData<Device>
    private lateinit var mHeartRateDevice: UnPeekLiveData<Device>

    private lateinit var _bikeComputerState: MutableStateFlow<Boolean>
    private lateinit var bikeComputerState: StateFlow<Boolean>
    private lateinit var currentTransferFileName: String
    private lateinit var mainHandler: Handler
    private lateinit var _chargeStatue: MutableStateFlow<Int>

    private lateinit var _deviceStorageState: MutableStateFlow<Pair<Long, Long>?>
    private lateinit var switchDeviceDetailPage: UnPeekLiveData<Int>
    private var prevSyncingStatus = false
    private var hasDeleteStopWatchDevice = false
    private lateinit var mDownLoadQueue: ArrayList<FITRecord>
    private lateinit var syncFitProgress: UnPeekLiveData<SyncFitFileProgress>
    private lateinit var syncingFit: MutableLiveData<SyncState>
    private var getSyncStatus: Boolean = false
    /**
     * While a FIT sync is running, the action runs only from the stop-command write callback. If
     * no stopwatch device is present, that callback is never invoked and the action is not run.
     */
    fun runWithFitSyncHandling(action: () -> Unit) {
        if (isSyncingFit()) {
            pauseSyncFitFiles(cb = { runFun ->
                action.invoke()
            })
        } else {
            action.invoke()
        }
    }


    private lateinit var _wifiNameState: MutableStateFlow<String>
    private lateinit var wifiNameState: StateFlow<String>

    /**
     * Returns an empty string when no stopwatch is set, and saveGNSSInfo sends that value as is.
     */
    fun getStopWatchDeviceName(): String {
        return mStopWatchDevice.value?.deviceName ?: ""
    }

    fun getSwitchDeviceDetailPage(): UnPeekLiveData<Int> {
        return switchDeviceDetailPage
    }

    fun getSyncFitProgress(): UnPeekLiveData<SyncFitFileProgress> {
        return syncFitProgress
    }

    fun getSyncingFit(): MutableLiveData<SyncState> {
        return syncingFit
    }

    fun getWifiNameState(): StateFlow<String> {
        return wifiNameState
    }

    fun heartRateConnected(): Boolean {
        return if (mHeartRateDevice.value?.status == ConnectState.CONNECTED) {
            true
        } else {
            false
        }
    }


    /**
     * Records are deduplicated by name, so a second record with the same name is dropped, not
     * merged.
     */
    fun insertRecordToDownLoadQueue(record: FITRecord) {
        val row = mDownLoadQueue.firstOrNull { it.name == record.name }
        row?:run {
            LogHelper.logd(TAG, "insert fit record to download queue directly, name = ${record.name}")
            mDownLoadQueue.add(record)
        }
    }

    /**
     * Power meters (P2, P6) never auto-sync, whatever the global setting.
     */
    fun isAutoSyncEnable(): Boolean {
        return if (isPowerMeter()) {
            false
        } else {
            GlobalValue.autoSyncEnable
        }
    }

    fun isFastSendMode(): Boolean {
        return isM5M7Type()
    }

    fun isM5M7Type(): Boolean {
        return mStopWatchDevice.value?.deviceType?.type == DeviceType.M5 || mStopWatchDevice.value?.deviceType?.type == DeviceType.M7
    }

    fun isM7Type(): Boolean {
        return mStopWatchDevice.value?.deviceType?.type == DeviceType.M7
    }

    fun isP2Type(): Boolean {
        return mStopWatchDevice.value?.deviceType?.type == DeviceType.P2
    }

    fun isP6Type(): Boolean {
        return mStopWatchDevice.value?.deviceType?.type == DeviceType.P6
    }

    fun isPowerMeter(): Boolean {
        return isP6Type() || isP2Type()
    }

    fun isRideStationDC1Connected(): Boolean {
        return mRideStationDevice.value?.let {
            // Case-sensitive substring match on the name, so any connected ride station whose name
            // contains "DC1" counts.
            if (it.status == ConnectState.CONNECTED && it.deviceName.contains("DC1")) {
                true
            } else false
        } ?: false
    }

    fun isSupportANTListAndSetting(): Boolean {
        return this.isM3OrM1PROType()
    }

    /**
     * M2 and M1/ROCK_M1 need an exact hardware version string ("03" or "04"). With no stopwatch
     * the result is false.
     */
    fun isSupportEphemeris(hardwareVersionStr: String): Boolean {
        return mStopWatchDevice.value?.deviceType?.run {
            when (this.type) {
                DeviceType.M2 -> {
                    hardwareVersionStr == "03"
                }

                DeviceType.M1, DeviceType.ROCK_M1 -> {
                    hardwareVersionStr == "04"
                }

                DeviceType.M3, DeviceType.M1PRO, DeviceType.M5, DeviceType.M7 -> {
                    true
                }

                else -> {
                    false
                }
            }
        } ?: false
    }

    fun isSupportNote(): Boolean {
        return isM5M7Type()
    }

    fun isSupportPageConfig(): Boolean {
        return isM3OrM1PROType() || isM5M7Type()

    }

    /**
     * Any one of three signals counts as syncing: the list file is being transferred,
     * getSyncStatus is set, or syncingFit holds SYNCING.
     */
    fun isSyncingFit(): Boolean {
        return currentTransferFileName == FIT_LIST_FILE_NAME || getSyncStatus || syncingFit.value == SyncState.SYNCING
    }

    fun logout() {
        clearUserInfo()
        val ctx = ContextProvider.getApplicationContext()
        val intent = Intent(ctx, SplashActivity::class.java)
        // NEW_TASK is needed to start from the application context. CLEAR_TASK drops the existing
        // back stack so the user cannot navigate back after logout.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        ctx.startActivity(intent)
    }

    fun openBluetooth() {
        getRepo().openBluetooth()
    }


    /**
     * Sets prevSyncingStatus so the next resumeSyncFitFiles restarts the download.
     */
    fun pauseSyncFitFiles(cb: Consumer<String>?) {
        LogHelper.logi(TAG, "-----------------------pauseSyncFitFiles, isSyncingFit = ${isSyncingFit()}")
        if (isSyncingFit()) {
            prevSyncingStatus = true
            mStopWatchDevice.value?.device?.let { device ->
                sendStopCmd(device) { cmd ->
                    cb?.accept(cmd)
                }
            }
        }
    }

    fun reConnectDevice(device: Device) {
        LogHelper.logd(TAG, "---------------reConnectDevice ${device.deviceName}")
        connectDeviceInternal(device, false)
    }

    /**
     * Reads the standard Bluetooth Battery Level characteristic (0x2A19) of the Battery Service
     * (0x180F). A failed read resumes with null instead of throwing.
     */
    suspend fun readBattery(
        device: BleDevice,
    ) = suspendCancellableCoroutine<Int?> { continuation ->
        getRepo().readCharacterData(
            "00002a19-0000-1000-8000-00805f9b34fb",
            "0000180F-0000-1000-8000-00805F9B34FB",
            device,
            Consumer { battery ->
                continuation.resume(battery)
            },
            Consumer {
                continuation.resume(null)
            })
    }

    /**
     * Returns quietly when no bike computer is connected. Errors are logged, not rethrown.
     */
    suspend fun registerReport() {
        val bleDevice = getConnectedBikeComputer() ?: return
        try {
            register04Report(bleDevice)
        } catch (e: Exception) {
            LogHelper.loge(TAG, "registerReport error: ${Log.getStackTraceString(e)}")
        }
    }

    fun resetDeviceStorageState() {
        _deviceStorageState.value = null
    }

    /**
     * The 500 ms delay gives the device time after a pause. The flag is checked and cleared inside
     * the posted block, so two quick resumes start only one download.
     */
    fun resumeSyncFitFiles() {
        if (!bikeComputerState.value) {
            LogHelper.logd(TAG, "resumeSyncFitFiles return, stopWatchConnected: false")
            return
        }
        LogHelper.logi(TAG, "-----------------------resumeSyncFitFiles, prevSyncingStatus = $prevSyncingStatus, isSyncingFit = ${isSyncingFit()}")
        mainHandler.postDelayed({
            if (this.prevSyncingStatus) {
                prevSyncingStatus = false
                downloadFitFileInternal(null) {
                }
            }
        }, 500)

    }

    fun rideStationConnected(): Boolean {
        return if (mRideStationDevice.value?.status == ConnectState.CONNECTED) {
            true
        } else {
            false
        }
    }

    fun saveGNSSInfo(succeed: Consumer<GetGNSSInfoResp>, fail: Consumer<String>) {
        deviceRepo.saveGNSSInfo(null, getEphemerisType(), getStopWatchDeviceName(), {
            succeed.accept(it.data)
        }) {
            fail.accept(it.message)
        }
    }

    fun sendStopCmd(device: BleDevice, cb: Consumer<String>?) {
        // 0x1F: stop command
        val byteMessage = byteArrayOf(0x1f)
        // Same characteristic and service pair that syncTime writes to. A failed write is ignored,
        // and cb is invoked only by the repo on success.
        getRepo().writeCharacterData("6E400002-B5A3-F393-E0A9-E50E24DCCA9E", "6E400001-B5A3-F393-E0A9-E50E24DCCA9E", device, byteMessage, cb, Consumer {
        })
    }

    fun setChargeState(state: Int) {
        this._chargeStatue.value = state
    }

    fun setCurrentCourse(courseModel: CourseModel) {
        this.mCourseModel.value = courseModel
    }

    /**
     * The pair is ordered (free, total). resetDeviceStorageState sets null for "not known".
     */
    fun setDeviceStorage(free: Long, total: Long) {
        _deviceStorageState.value = Pair(free, total)
    }

    fun setWifiNameState(wifiName: String) {
        this._wifiNameState.value = wifiName
    }

    fun stopWatchConnected(): Boolean {
        return if (mStopWatchDevice.value?.status == ConnectState.CONNECTED) {
            true
        } else {
            false
        }
    }

    /**
     * Does nothing unless the stopwatch is connected and the list is non-empty. With loadRecord,
     * syncing and queuing of fitRecord wait for getSyncRecordList to succeed; on error nothing is
     * synced and the message is only logged.
     */
    fun syncFitFiles(fitList: List<FITRecord>?, loadRecord: Boolean, resumeSync: Boolean, fitRecord: FITRecord?) {
        if (!stopWatchConnected()) {
            LogHelper.loge(TAG, "syncFitFiles, device disconnected")
            return
        }
        if (fitList.isNullOrEmpty()) {
            LogHelper.loge(TAG, "syncFitFiles, fit list is empty")
            return
        }
        if (loadRecord) {
            // The !! relies on the stopWatchConnected() check above, which is true only when a
            // device value is present.
            getSyncRecordList(fitList, mStopWatchDevice.value!!.deviceName, fitList.map { fitRecord -> fitRecord.name }, Consumer {
                syncFitFilesInternal(fitList, resumeSync)
                fitRecord?.run {
                    LogHelper.logi(TAG, "single sync add record to download queue, name = ${this.name}")
                    insertRecordToDownLoadQueue(this)
                }
            }, Consumer {
                LogHelper.logi(TAG, "getSyncRecordList error, msg = $it")
            })
        } else {
            syncFitFilesInternal(fitList, resumeSync)
        }
    }


    /**
     * Frame is 2 + 8 + 2 = 12 bytes. For example, 123456789 ms becomes 123456 s, stored in bytes 2
     * to 9 with the low byte first.
     */
    fun syncTime(bleDevice: BleDevice) {
        LogHelper.logd(TAG, "syncTime start")
        // Frame: 'R' 'K' + 8-byte little-endian timestamp in seconds + 'K' 'R'
        val bytes = ByteArray(12)
        bytes[0] = 0x52
        bytes[1] = 0x4B
        val timeStampBytes = ByteUtil.longTo8ByteArrayLittleEndian(System.currentTimeMillis() / 1000)
        for (i in 0 until 8) {
            bytes[i + 2] = timeStampBytes[i]
        }
        bytes[10] = 0x4B
        bytes[11] = 0x52
        getRepo().writeCharacterData("6E400002-B5A3-F393-E0A9-E50E24DCCA9E", "6E400001-B5A3-F393-E0A9-E50E24DCCA9E", bleDevice, bytes, Consumer {
        })
    }

    /**
     * The status is written onto the device before any check, so a deleted stopwatch still has its
     * status changed but nothing is posted. postValue delivers later, while _bikeComputerState
     * changes at once, so right after this call stopWatchConnected() can still return the old
     * state. Device types not listed here are updated but posted nowhere.
     */
    fun updateDeviceConnectStatus(device: Device, status: ConnectState, needNotify: Boolean = true) {
        LogHelper.logd(TAG, "updateDeviceConnectStatus, status = $status, deviceName = ${device.deviceName}")
        device.status = status
        when (device.deviceType.type) {
            DeviceType.M1, DeviceType.ROCK_M1, DeviceType.M2, DeviceType.M3,  DeviceType.M1PRO,DeviceType.M5,DeviceType.M7, DeviceType.P6,DeviceType.P2 -> {
                if (hasDeleteStopWatchDevice){
                    LogHelper.logd(TAG, "updateDeviceConnectStatus, device has been deleted, no need to notify")
                    return
                }
                LogHelper.logd(TAG, "mStopWatchDevice status = ${device.status}")
                mStopWatchDevice.postValue(device)
                _bikeComputerState.value = status == ConnectState.CONNECTED
            }

            DeviceType.H1, DeviceType.H2,DeviceType.HeartRateBelt-> {
                EventReportHelper.onEvent("室内骑行_成功连接心率带")
                mHeartRateDevice.postValue(device)
            }

            DeviceType.T1, DeviceType.T2, DeviceType.T3,DeviceType.T7,DeviceType.T20,DeviceType.RideStation -> {
                mRideStationDevice.postValue(device)
            }
        }
    }


    interface DownloadAndSendListener {
        fun onComplete()
        fun onFailed(error: DownloadError)
        fun onProgressUpdate(progress: Int)

        sealed interface DownloadError

        data object DownloadFailed : DownloadError

        data object MergeFailed : DownloadError

        data object SendFailed : DownloadError
    }
}

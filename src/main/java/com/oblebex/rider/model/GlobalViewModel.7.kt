package com.oblebex.rider.model

import android.os.Handler
import android.os.HandlerThread
import androidx.core.util.Consumer
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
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
import com.oblebex.rider.extensions.runCatchingWithTimeout
import com.oblebex.rider.model.devices.DownLoadFitFileResult
import com.oblebex.rider.model.devices.FIT_LIST_FILE_NAME
import com.oblebex.rider.repo.DeviceRepo
import com.oblebex.rider.repo.network.api.entity.GetGNSSInfoResp
import com.oblebex.rider.ui.activity.AntDeviceListActivity
import com.oblebex.rider.ui.activity.DeviceSettingActivity
import com.oblebex.rider.utils.BleUtil
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.FileSendHelper
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.P6Helper
import com.oblebex.rider.utils.PreferenceUtil
import callback.NotifyCallback
import stack.ActivityStackManager
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.roundToInt

class GlobalViewModel : BaseViewModel() {

    private val TAG = this.className()

    private val deviceRepo: DeviceRepo

    private var reconnectCount: Int = 0


    val mBLEStatus: UnPeekLiveData<BLEStatus>         //BLE statue
    private val switchDeviceDetailPage: UnPeekLiveData<Int> //switch to other device detail page

    val mStopWatchDevice: UnPeekLiveData<Device>
    val mRideStationDevice: UnPeekLiveData<Device>
    val mHeartRateDevice: UnPeekLiveData<Device>
    private val _bikeComputerState: MutableStateFlow<Boolean>
    val fitRecords: UnPeekLiveData<ArrayList<FITRecord>>

    private var prevSyncingStatus: Boolean = false

    /**
     * charge status
     */
    val chargeStatue: StateFlow<Int>

    /**
     * currentTimeState
     */
    val deviceTimeState: StateFlow<Long>

    /**
     * storage state
     */
    val deviceStorageState: StateFlow<Pair<Long, Long>>
    val mCourseModel: UnPeekLiveData<CourseModel>
    val downLoadFitSuccess: UnPeekLiveData<DownLoadFitFileResult>
    val downLoadFitFail: UnPeekLiveData<DownLoadFitFileResult>
    private val syncingFit: MutableLiveData<SyncState>

    private var currentTransferFitRecord: FITRecord? = null
    private lateinit var currentTransferFileName: String
    private lateinit var mainHandler: Handler
    private val downloadFitErrorTimer: Runnable
    private var receivedFile: File? = null

    /**
     * SaveFile Handler & thread
     */
    private var saveFileThread: HandlerThread? = null
    private var saveFileHandler: Handler? = null
    private var saveFileThreadStarted: Boolean = false


    private var mReadWriteNotify: NotifyCallback? = null
    private var mUartNotify: NotifyCallback? = null

    private lateinit var mDownLoadQueue: ArrayList<FITRecord>


    //data A reference used to receive data
    private var readExtraInfoDeferred: CompletableDeferred<P6Helper.ExtraInfo>? = null


    val bikeComputerState: StateFlow<Boolean>


    val course: CourseModel?
        get() = mCourseModel.getValue()


    fun closeBluetooth() {
        _bikeComputerState.value = false
    }


    /**
     * disconnect device
     *
     * @param device [device]
     */
    fun disconnectDevice(device: Device) {
        // The reconnect count starts again from zero for every disconnect made through here.
        reconnectCount = 0
        device.device?.let {
            getRepo().disconnectDevice(it)
        }
    }


    /**
     * disconnect all device
     */
    fun disconnectAllDevice() {
        getRepo().stopSearch()
        reconnectCount = 0
        // Only devices whose status is CONNECTED are touched. Their status is set to DISCONNECTED
        // even when they hold no BleDevice.
        mStopWatchDevice.value?.let {
            if (it.status == ConnectState.CONNECTED) {
                it.device?.let { bleDevice ->
                    getRepo().disconnectDevice(bleDevice)
                }
                updateDeviceConnectStatus(it, ConnectState.DISCONNECTED)
            }
        }

        mHeartRateDevice.value?.let {
            if (it.status == ConnectState.CONNECTED) {
                it.device?.let { bleDevice ->
                    getRepo().disconnectDevice(bleDevice)
                }
                updateDeviceConnectStatus(it, ConnectState.DISCONNECTED)
            }
        }

        mRideStationDevice.value?.let {
            if (it.status == ConnectState.CONNECTED) {
                it.device?.let { bleDevice ->
                    getRepo().disconnectDevice(bleDevice)
                }
                updateDeviceConnectStatus(it, ConnectState.DISCONNECTED)
            }
        }
    }

    fun connectDevice(device: Device, isAutoConnect: Boolean, isUserAction: Boolean) {
        if (!BleUtil.isBluetoothOn()) {
            openBluetooth()
            // give the adapter time to turn on before connecting
            mainHandler.postDelayed({
                connectDeviceWrapper(device, isAutoConnect, isUserAction)
            }, 2000)
            return
        }
        connectDeviceWrapper(device, isAutoConnect, isUserAction)
    }

    // Fit related


    /***
     * Send the clear command to the device and wait for its reply
     */
    suspend fun clearAllFits(device: BleDevice): Boolean {
        val opResult = runCatchingWithTimeout {
            val sendData = P6Helper.buildSendData(17, byteArrayOf(0x01))
            // The deferred is created before the write so a reply that arrives at once still has
            // something to complete. Each call replaces the previous deferred.
            readExtraInfoDeferred = CompletableDeferred()
            getRepo().writeCharacterData(
                "6E400002-B5A3-F393-E0A9-E50E24DCCA9E",
                "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
                device,
                sendData
            )
            // Suspends until the reply completes the deferred. If the timeout fires first, the
            // result is a failure and the method returns false.
            readExtraInfoDeferred!!.await()
        }
        opResult.onFailure { e->
            LogHelper.loge(TAG, "clearAllFits failed:" + e.message)
        }
        return opResult.isSuccess
    }


    /***
     * Stop fit sync and reset the transfer state
     */
    fun exitFitSync(
        isUnregisterNotify: Boolean = false,
        clearFitList: Boolean = false
    ) {
        LogHelper.logd(TAG, "exitFitSync.")
        val currentTransferDevice = mStopWatchDevice.getValue()
        currentTransferDevice?.device?.let { bleDevice ->
            if (stopWatchConnected()) {
                sendStopCmd(bleDevice)
            }
        }

        receivedFile = null
        currentTransferFitRecord = null
        currentTransferFileName = ""
        if (clearFitList) {
            clearFitRecords()
        }
        syncingFit.postValue(SyncState.NOT_SYNCED)
        // An empty, unsuccessful result tells observers of the failure stream that the transfer
        // ended.
        downLoadFitFail.postValue(DownLoadFitFileResult("", "", false))
        mDownLoadQueue.clear(); //clear current download queue
        getSyncStatus = false

        /**
         * save file thread
         */

        if (saveFileThreadStarted && saveFileThread != null && saveFileThread!!.isAlive) {
            LogHelper.logd(TAG, "exitFitSync： exit save file thread")
            // quitSafely still handles messages that are already due. The handler is dropped so
            // nothing new is posted to the finished thread.
            saveFileThread?.quitSafely()
            saveFileHandler = null
            saveFileThreadStarted = false
            saveFileThread = null
        }

        if (isUnregisterNotify) {
            mStopWatchDevice.getValue()?.let {
                it.device?.let{ bleDevice ->
                    if (mReadWriteNotify != null) {
                        LogHelper.logd(TAG, "GlobalViewModel unregister readWriteNotify")
                        getRepo().unregisterNotify(
                            "6E400004-B5A3-F393-E0A9-E50E24DCCA9E",
                            bleDevice,
                            mReadWriteNotify!!
                        )

                    }

                    if (mUartNotify != null) {
                        LogHelper.logd(TAG, "GlobalViewModel unregister xingzheNotify")
                        getRepo().unregisterNotify(
                            "6E400003-B5A3-F393-E0A9-E50E24DCCA9E",
                            bleDevice,
                            mUartNotify!!
                        )
                    }
                }
            }
            // The callbacks are cleared even when there was no device to unregister them from.
            mUartNotify = null
            mReadWriteNotify = null
        }
        // Removed last so a pending error timer cannot fire after the sync state has been reset.
        mainHandler.removeCallbacks(downloadFitErrorTimer)

    }

    val connectedBikeComputer: BleDevice?
        get() {
            // Null whenever the stopwatch is not connected, even if a device is still stored.
            if (stopWatchConnected()) {
                return mStopWatchDevice.getValue()?.device
            } else {
                return null;
            }
        }

    /**
     * clear fitRecords
     */
    fun clearFitRecords() {
        // The list is emptied in place, then null is posted. Observers receive the null
        // asynchronously.
        fitRecords.value?.let { fitRecords ->
            fitRecords.clear()
        }
        fitRecords.postValue(null)
    }

    private var hasDeleteStopWatchDevice: Boolean = false

    private var getSyncStatus: Boolean = false
    fun deleteStopWatchDevice() {
        LogHelper.logd(TAG, "deleteStopWatchDevice----------")

        // Searching stops first so the deleted device is not picked up again while it is being
        // removed.
        getRepo().stopSearch()
        hasDeleteStopWatchDevice = true
        // Clears the saved connected-device entry before disconnecting and clearing the live
        // value.
        PreferenceUtil.remove(ContextProvider.applicationContext, Constant.CONNECTED_DEVICE)
        mStopWatchDevice.value?.let {
            disconnectDevice(it)
        }
        mStopWatchDevice.postValue(null)

        // Posts 2 to switchDeviceDetailPage.
        switchDeviceDetailPage.postValue(2)
    }

    fun getGNSSInfo(succeed: Consumer<GetGNSSInfoResp>, fail: Consumer<String>) {
        deviceRepo.getGNSSInfo(
            null,
            getEphemerisType(),
            getStopWatchDeviceName(),
            { response -> onGnssInfoSuccess(succeed, response) },
            { error -> onGnssInfoError(fail, error) }
        )
    }

    fun fetchFitRecordsFromDevice(device: BleDevice) {
        if (ActivityStackManager.getInstance()
                .topActivity != null && ((ActivityStackManager.getInstance()
                .topActivity is AntDeviceListActivity || ActivityStackManager.getInstance()
                .topActivity is DeviceSettingActivity))
        ) {
            // While one of these pages is on top, the sync is not started. prevSyncingStatus
            // records that it was requested.
            LogHelper.logd(
                TAG,
                "User has paged in AntDeviceListActivity or DeviceSettingActivity, pause sync fit file"
            )
            prevSyncingStatus = true
            return
        }



        // A second request is ignored while a transfer is running.
        if (isSyncingFit()) {
            LogHelper.logd(TAG, "fetchFitRecordsFromDevice, syncing, fileName = ${currentTransferFileName}")
            return
        }

        // The list file name is set before notifications are registered, so the transfer in
        // progress is identified as the list.
        currentTransferFileName = FIT_LIST_FILE_NAME
        registerNotify(device) { fileName ->
            onFitListReceived(device, fileName)
        }
    }

    /**
     * Download a file and send it to the stopwatch device
     */
    fun downloadAndSend(url: String, listener: DownloadAndSendListener): Job {
        // Runs in viewModelScope, so it is cancelled when the ViewModel is cleared. The returned
        // Job lets the caller cancel it sooner. Each failure path reports once and returns, so
        // onComplete never follows onFailed.
        return viewModelScope.launch {
            // 1. Download file asynchronously
            val filePath = try {
                downloadFile(url)
            } catch (e: Exception) {
                LogHelper.loge(TAG, "downloadAndSend download failed ${e.message}")
                listener.onFailed(DownloadAndSendListener.DownloadFailed)
                return@launch
            }

            //2. Send to device
            listener.onProgressUpdate(10)
            try {
                // A missing stopwatch device throws here so the catch below reports it as
                // SendFailed, just like a send error.
                val targetDevice = this@GlobalViewModel.mStopWatchDevice.value?.device
                    ?: throw RuntimeException("device is null");
                // Sender progress is mapped into the 10..99 range, after the 10 reported for the
                // download. For example, 50 gives 10 + 50 × 0.89 = 54.5, which rounds to 55, and
                // 100 gives 99. The final 100 is reported only after the send returns.
                FileSendHelper.sendFile(filePath, targetDevice) { progress ->
                    val finalProgress: Float = 10.0f + (progress.toFloat() * 0.89f)
                    LogHelper.logd(TAG, "downloadAndSend sending $filePath progress:$finalProgress")
                    listener.onProgressUpdate(finalProgress.roundToInt())

                }
            } catch (e: Exception) {
                LogHelper.loge(TAG, "downloadAndSend send failed ${e.message}")
                listener.onFailed(DownloadAndSendListener.SendFailed)
                return@launch
            }

            // success
            listener.onProgressUpdate(100)
            listener.onComplete()
        }
    }

}

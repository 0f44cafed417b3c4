package com.oblebex.rider.model

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message

import androidx.core.util.Consumer
import androidx.lifecycle.MutableLiveData

import com.clj.fastble.data.BleDevice
import com.oblebex.rider.base.BaseViewModel
import com.oblebex.rider.base.ContextProvider
import com.oblebex.rider.base.RepositoryFactory
import com.oblebex.rider.base.livedata.UnPeekLiveData
import com.oblebex.rider.entity.ConnectState
import com.oblebex.rider.entity.CourseModel
import com.oblebex.rider.entity.Device
import com.oblebex.rider.entity.FITRecord
import com.oblebex.rider.entity.SyncState
import com.oblebex.rider.extensions.className
import com.oblebex.rider.extensions.ResUtil
import com.oblebex.rider.extensions.safeToInt
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.model.devices.DownLoadFitFileResult
import com.oblebex.rider.model.devices.FileReceiveState
import com.oblebex.rider.model.devices.SyncFitFileProgress
import com.oblebex.rider.repo.BleConfig
import com.oblebex.rider.repo.DeviceRepo
import com.oblebex.rider.repo.local.db.ObleBexDatabase
import com.oblebex.rider.utils.BleUtil
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.P6Helper
import com.oblebex.rider.utils.PreferenceUtil
import com.oblebex.rider.utils.ToastUtil

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import ble.NotifyCallback

import kotlin.Pair
import kotlin.coroutines.resume

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

import java.io.File

class GlobalViewModel : BaseViewModel() {
    private val TAG = className()

    private var currentTransferDevice: BleDevice? = null
    private var currentTransferFitRecord: FITRecord? = null
    private var dataPacketCounter = 0
    private var getSyncStatus = false
    private var mReadWriteNotify: NotifyCallback? = null
    private var mUartNotify: NotifyCallback? = null
    private var prevSyncingStatus = false
    private var receivedByteCount = 0
    private var receivedFile: File? = null
    private var receivedFileSizeByteCount = 0
    private var receivedPacketCount = 0
    private var saveFileHandler: Handler? = null
    private var saveFileThread: HandlerThread? = null
    private var saveFileThreadStarted = false
    private var startSyncTime = 0L
    private var totalByteCount = 0

    private val repo: BLERepo by lazy { BLERepo() }
    private val MSG_NAK_SEQ: Int = 0x01

    private val deviceRepo = RepositoryFactory.getRepository(DeviceRepo::class.java)

    private val RECONNECT_COUNT = 1
    private var reconnectCount = 1

    private val mBLEStatus = UnPeekLiveData<BLEStatus>()


    val switchDeviceDetailPage: UnPeekLiveData<Int> = UnPeekLiveData()

    private val mStopWatchDevice = UnPeekLiveData.Builder<Device?>().setAllowNullValue(true).create()
    val mRideStationDevice = UnPeekLiveData<Device>()
    val mHeartRateDevice = UnPeekLiveData<Device>()

    // Device property state flows
    private val _wifiNameState = MutableStateFlow("")
    val wifiNameState = _wifiNameState.asStateFlow()

    private val _chargeStatue = MutableStateFlow(0)
    val chargeStatue = _chargeStatue.asStateFlow()

    private val _deviceTimeState = MutableStateFlow<Long?>(null)
    val deviceTimeState = _deviceTimeState.asStateFlow()

    private val _deviceStorageState = MutableStateFlow<Pair<Long, Long>?>(null)
    val deviceStorageState = _deviceStorageState.asStateFlow()

    private val _bikeComputerState = MutableStateFlow(false)
    val bikeComputerState = _bikeComputerState.asStateFlow()




    private var hasDeleteStopWatchDevice = false
    private val mCourseModel = UnPeekLiveData<CourseModel>()

    private var receivedByteData = ByteArray(1024)
    private var currentTransferFileName = ""
    private var currentTransferState = FileReceiveState.STATE_INIT
    private var receivedFileSizeByteData = ByteArray(128)
    private val BASE_OPT_TIME_OUT = 1000L
    private var DEFAULT_RETRY_COUNT = 5
    private var retryCount = 5
    private val MESSAGE_DATA = 111
    private val MESSAGE_COMPLETE = 222

    private var mainHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_NAK_SEQ) {
                // The timeout runnable runs directly on the main looper here, not after a delay.
                downloadFitErrorTimer.run()
            }
        }
    }

    private val downloadFitErrorTimer = Runnable {
        LogHelper.logd(TAG, "download fit file timeout")
    }

    private var mDownLoadQueue = ArrayList<FITRecord>()
    val fitRecords = UnPeekLiveData.Builder<ArrayList<FITRecord>>().setAllowNullValue(true).create()
    val syncFitProgress = UnPeekLiveData<SyncFitFileProgress>()
    val downLoadFitSuccess = UnPeekLiveData<DownLoadFitFileResult>()
    val downLoadFitFail = UnPeekLiveData<DownLoadFitFileResult>()
    val syncingFit = MutableLiveData<SyncState>()


    private var readExtraInfoDeferred: CompletableDeferred<P6Helper.ExtraInfo>? = null

    // A single 0x04 byte marks the end of a transmission
    private fun checkEOT(data: ByteArray): Boolean{
        // The byte must be the whole payload. A longer packet that merely starts with 0x04 is not
        // treated as end of transmission.
        return data.size == 1 && data[0].safeToInt() == 4
    }

    // A single 0x12 byte means the device has no file with the requested name
    private fun checkFileExist(data: ByteArray): Boolean {
        if (data.size == 1 && data[0].safeToInt() == 18) {
            LogHelper.logd(TAG, "device has no target file: $currentTransferFileName")
            currentTransferState = FileReceiveState.STATE_INIT
            // Posting MESSAGE_COMPLETE lets the save thread finish the current file. The timeout
            // is cancelled only when saveFileHandler exists, because the removal sits inside this
            // let.
            saveFileHandler?.obtainMessage()?.let {
                it.what = MESSAGE_COMPLETE
                saveFileHandler?.sendMessage(it)
                mainHandler.removeCallbacks(downloadFitErrorTimer)
            }
            // false tells the caller to stop handling this packet as file data.
            return false
        }
        return true
    }

    private fun clearUserInfo() {
        deleteStopWatchDevice()
        disconnectAllDevice()
        GlobalValue.login = false
        GlobalValue.userToken = "token"
        GlobalValue.userWeight = 0f
        GlobalValue.unitType = 0
        val context = ContextProvider.getApplicationContext()
        PreferenceUtil.remove(context, Constant.AUTO_SYNC_FIT_FILE)
        PreferenceUtil.remove(context, Constant.USE_SYSTEM_DEFAULT_TIMEZONE)
        PreferenceUtil.remove(context, Constant.TOKEN)
        PreferenceUtil.remove(context, Constant.UNIT_TYPE)
        PreferenceUtil.remove(context, Constant.CONNECTED_DEVICE)
        PreferenceUtil.remove(context, Constant.USER_INFO)
        PreferenceUtil.remove(context, Constant.FTP)
        PreferenceUtil.remove(context, Constant.MHR)

        // The just("") source exists only to run the three table clears on the io scheduler. A
        // failure is printed and nothing else happens, and the preferences above are already
        // removed by then.
        val source = Observable.just("")
        source.map {
            ObleBexDatabase.getInstance().monthInfoDao().clearData()
            ObleBexDatabase.getInstance().dayInfoDao().clearData()
            ObleBexDatabase.getInstance().recordInfoDao().clearData()
            it
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                LogHelper.logd(this.className(), "clear database success")
            }, {
                it.printStackTrace()
            })
    }

    private fun connectDeviceIfBluetoothOn(
        model: GlobalViewModel,
        device: Device,
        forStopWatch: Boolean,
        isReconnect: Boolean
    ) {
        // With Bluetooth off, no connect is attempted and CONNECT_FAIL is reported at once.
        if (BleUtil.isBluetoothOn()) {
            model.connectDeviceWrapper(device, forStopWatch, isReconnect)
        } else {
            model.updateDeviceConnectStatus(device, ConnectState.CONNECT_FAIL, isReconnect)
        }

    }

    private fun connectDeviceInternal(device: Device, isForStopWatch: Boolean) {
        repo.connectDevice(device, { data, gatt ->
            LogHelper.logd(TAG, "---------------connect success = " + device.deviceName)
            //connect success
            device.device = data
            // The name the device advertises wins. A stored name is kept when the advertised one
            // is missing, and "unknown_device" is used only when both are empty.
            if (data.name.isNullOrEmpty()) {
                if (device.deviceName.isEmpty()) {
                    device.deviceName = "unknown_device"
                }
            } else {
                device.deviceName = data.name
            }
            device.gatt = gatt
            updateDeviceConnectStatus(device, ConnectState.CONNECTED, isForStopWatch)

            // M5/M7 types get no success toast on connect.
            if (!isM5M7Type()) {
                ToastUtil.showShortSucceed(ResUtil.getString(R.string.common_connect_succeed))
            }

        }, {
            //connect fail
            LogHelper.logd(TAG, "---------------connect fail = " + device.deviceName)
            // A stopwatch that has not been deleted reports CONNECT_FAIL and returns early,
            // skipping the general failure branch below.
            if (mStopWatchDevice.value != null && mStopWatchDevice.value!!.deviceAddress == it.mac) {
                if (!hasDeleteStopWatchDevice) {
                    updateDeviceConnectStatus(device, ConnectState.CONNECT_FAIL, isForStopWatch)
                    return@connectDevice
                }
            }

            if (isForStopWatch || device.deviceType.type != DeviceType.M1 || device.deviceType.type != DeviceType.ROCK_M1 || device.deviceType.type != DeviceType.M2 ||
                device.deviceType.type != DeviceType.M3 ||
                device.deviceType.type != DeviceType.M1PRO ||
                device.deviceType.type != DeviceType.M5 ||
                device.deviceType.type != DeviceType.M7 ||
                device.deviceType.type != DeviceType.P6 ||
                device.deviceType.type != DeviceType.P2

            ) {
                updateDeviceConnectStatus(device, ConnectState.CONNECT_FAIL, isForStopWatch)
            }
        }, { data, gatt, isActive ->
            LogHelper.logd(TAG, "---------------disconnected = " + device.deviceName)
            repo.stopSearch()
            // This is checked before exitFitSync so the message reflects whether a sync was
            // running when the link dropped.
            if (isSyncingFit()) {
                ToastUtil.showShortFail(ResUtil.getString(R.string.global_view_model_ble_disconnect))
            }
            exitFitSync()
            // The heart rate and ride station entries are matched by MAC and updated with their
            // stored Device. The stopwatch branch passes the callback's device instead.
            mHeartRateDevice.value?.let {
                if (data.mac == it.deviceAddress) {
                    updateDeviceConnectStatus(it, ConnectState.DISCONNECTED, isForStopWatch)
                }
            }

            mRideStationDevice.value?.let {
                if (data.mac == it.deviceAddress) {
                    updateDeviceConnectStatus(it, ConnectState.DISCONNECTED, isForStopWatch)
                }
            }
            mStopWatchDevice.value?.let {
                if (data.mac == it.deviceAddress) {
                    // While switchDeviceDetailPage holds 2, a stopwatch disconnect is not
                    // reported. It is also not reported after the stopwatch has been deleted.
                    if (switchDeviceDetailPage.value == null || switchDeviceDetailPage.value!! != 2) {
                        if (!hasDeleteStopWatchDevice) {
                            updateDeviceConnectStatus(device, ConnectState.DISCONNECTED, isForStopWatch)
                        }
                    }
                }
            }

        })
    }

    /**
     * The callback-based overload runs on Dispatchers.IO, and this call suspends until one of its
     * two consumers fires.
     */
    private suspend fun downloadFile(url: String) = withContext(Dispatchers.IO) {
        suspendCancellableCoroutine<String> {
            // Both outcomes resume normally. A failed download yields an empty path instead of
            // throwing, so callers must test the result rather than catch.
            downloadFile(url, Consumer { path -> it.resume(path) }, Consumer { _ -> it.resume("") })
        }
    }

    fun downloadFile(
        url: String,
        succeed: Consumer<String>,
        fail: Consumer<String>
    ) {
        val urlPoints = url.split("/")
        // split never returns an empty list, so this takes the text after the last slash. For
        // example, ".../rides/b.fit" becomes "b.fit". Any query string stays part of the name.
        val tempFileName = if (urlPoints.isNotEmpty()) urlPoints.last() else ""
        val downloadFilePath = BleConfig.BASE_DIR_PATH + "/" + tempFileName

        deviceRepo.downloadFitFile(
            null, url, downloadFilePath,
            {
                succeed.accept(downloadFilePath)
            },
            { e ->
                LogHelper.logd(TAG, "download fit file fail: $downloadFilePath, ${e.message}")
                // The failure callback receives the original url, while the success callback
                // receives the local file path.
                fail.accept(url)
            })

    }

}

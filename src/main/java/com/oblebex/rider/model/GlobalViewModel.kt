/*
 * Keeps app-wide device state and downloads ride files from a connected bike computer over BLE
 * notifications. A download is a state machine on currentTransferState. Each notification goes
 * through onReceivedData to the handler for the current step, and each step rearms
 * downloadFitErrorTimer on mainHandler. When that timer fires, the step is retried or the file is
 * given up. Finished data blocks go as messages to a HandlerThread, which appends them to the
 * file. On completion that thread either parses the file list or uploads the ride file and starts
 * the next entry in mDownLoadQueue. The class also connects devices, publishes their status
 * through LiveData and StateFlows, and wraps server calls.
 */
package com.oblebex.rider.model

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import androidx.core.util.Consumer
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import ble.NotifyCallback
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.base.BaseViewModel
import com.oblebex.rider.base.ContextProvider
import com.oblebex.rider.base.RepositoryFactory
import com.oblebex.rider.base.livedata.UnPeekLiveData
import com.oblebex.rider.entity.ConnectState
import com.oblebex.rider.entity.CourseModel
import com.oblebex.rider.entity.Device
import com.oblebex.rider.entity.FITRecord
import com.oblebex.rider.entity.FitSyncRecord
import com.oblebex.rider.entity.Record
import com.oblebex.rider.entity.SyncState
import com.oblebex.rider.entity.event.UploadFitEvent
import com.oblebex.rider.extensions.ResUtil
import com.oblebex.rider.extensions.className
import com.oblebex.rider.extensions.readInt
import com.oblebex.rider.extensions.runCatchingWithTimeout
import com.oblebex.rider.extensions.safeToInt
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.model.devices.DownLoadFitFileResult
import com.oblebex.rider.model.devices.FIT_LIST_FILE_NAME
import com.oblebex.rider.model.devices.FileReceiveState
import com.oblebex.rider.model.devices.SyncFitFileProgress
import com.oblebex.rider.repo.BLERepo
import com.oblebex.rider.repo.BleConfig
import com.oblebex.rider.repo.DeviceRepo
import com.oblebex.rider.repo.local.db.ObleBexDatabase
import com.oblebex.rider.repo.network.BaseResponse
import com.oblebex.rider.repo.network.CustomException
import com.oblebex.rider.repo.network.api.entity.GetGNSSInfoResp
import com.oblebex.rider.ui.activity.AntDeviceListActivity
import com.oblebex.rider.ui.activity.DeviceSettingActivity
import com.oblebex.rider.ui.activity.SplashActivity
import com.oblebex.rider.utils.BleUtil
import com.oblebex.rider.utils.ByteUtil
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.EventReportHelper
import com.oblebex.rider.utils.FileSendHelper
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.P6Helper
import com.oblebex.rider.utils.PreferenceUtil
import com.oblebex.rider.utils.ToastUtil
import com.oblebex.rider.utils.toHexString
import com.tlz.andbase.post
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.experimental.xor
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import stack.ActivityStackManager

/**
 * The transfer fields below are shared by the notify callbacks, mainHandler and the save thread.
 * Every new transfer resets them before the first command is sent, as syncFitRecord and
 * prepareFitTransfer do.
 */
class GlobalViewModel : BaseViewModel() {
    private val TAG = className()

    /**
     * The device that step commands, ACK and NAK writes go to. It is set when a list or file
     * transfer starts, and exitFitSync does not clear it.
     */
    private var currentTransferDevice: BleDevice? = null

    /**
     * The record being downloaded, used to request the same file again after a timeout.
     * prepareFitTransfer sets it to null because the file list has no record.
     */
    private var currentTransferFitRecord: FITRecord? = null

    /**
     * Counts bytes of the current block held in receivedByteData, not packets. It runs from 0 to
     * BleConfig.STX_SIZE. Reaching STX_SIZE means the block is complete and waits to be flushed
     * when the next block starts.
     */
    private var dataPacketCounter = 0

    /**
     * True while getSyncRecordList waits for the server, which makes isSyncingFit report a sync in
     * progress.
     */
    private var getSyncStatus = false

    /**
     * This handle and mUartNotify are the ones returned by registerNotify. registerNotify treats
     * non-null handles as already registered and skips the work, so exitFitSync(isUnregisterNotify
     * = true) must null them when the link drops. P6-standard devices use only mUartNotify.
     */
    private var mReadWriteNotify: NotifyCallback? = null

    private var mUartNotify: NotifyCallback? = null

    /**
     * Set when a sync is paused or deferred, either because a device settings screen is open or by
     * pauseSyncFitFiles. resumeSyncFitFiles and resumeSyncFitFilesIfIdle clear it and fetch the
     * file list again.
     */
    private var prevSyncingStatus = false

    /**
     * Bytes the save thread has already written to receivedFile. Compared with totalByteCount to
     * cut the last block and to compute the progress percent.
     */
    private var receivedByteCount = 0

    /**
     * The target file in the fits/ folder. onDownloadFitErrorTimer does nothing while this is
     * null.
     */
    private var receivedFile: File? = null

    /**
     * How many bytes of the size header have been gathered in receivedFileSizeByteData. Non-zero
     * means the header arrived split across notifications and the next notification continues it.
     */
    private var receivedFileSizeByteCount = 0

    /**
     * Blocks that passed the CRC check. In fast mode the next block's header must carry
     * receivedPacketCount + 1 as its sequence, and at EOT this count is compared with the block
     * count implied by totalByteCount.
     */
    private var receivedPacketCount = 0

    /**
     * The save thread and its Handler. syncFitRecord or prepareFitTransfer starts the thread once
     * per sync, guarded by saveFileThreadStarted. exitFitSync quits it and nulls the handler, so
     * later sends are skipped.
     */
    private var saveFileHandler: Handler? = null

    private var saveFileThread: HandlerThread? = null

    private var saveFileThreadStarted = false

    /**
     * Time of the first data trigger, used only for the speed figure logged after a download.
     */
    private var startSyncTime = 0L

    /**
     * File size parsed from the size header. It is 0 until then or after a failed parse, and while
     * it is 0 the save thread writes nothing.
     */
    private var totalByteCount = 0

    private val repo: BLERepo by lazy { RepositoryFactory.getRepository(BLERepo::class.java) }

    /**
     * mainHandler message posted 3 seconds after a NAK with sequence. While it is pending,
     * mismatched headers and EOT bytes are ignored. When it fires, it runs the download timeout
     * handler.
     */
    private val MSG_NAK_SEQ: Int = 0x01

    private val deviceRepo = RepositoryFactory.getRepository(DeviceRepo::class.java)

    private val RECONNECT_COUNT = 1

    private var reconnectCount = 1

    private val mBLEStatus = UnPeekLiveData<BLEStatus>()

    /**
     * deleteStopWatchDevice sets this to 2. While it holds 2, the disconnect callback does not
     * post DISCONNECTED for the bike computer.
     */
    val switchDeviceDetailPage: UnPeekLiveData<Int> = UnPeekLiveData()

    /**
     * The bike computer, or null after deleteStopWatchDevice; allowing null lets that deletion be
     * posted.
     */
    val mStopWatchDevice = UnPeekLiveData.Builder<Device?>().setAllowNullValue(true).create()

    val mRideStationDevice = UnPeekLiveData<Device>()

    val mHeartRateDevice = UnPeekLiveData<Device>()

    // Device property state flows
    private val _wifiNameState = MutableStateFlow("")

    val wifiNameState = _wifiNameState.asStateFlow()

    /**
     * Charge value from an M5/M7 charge report or from setChargeState.
     */
    private val _chargeStatue = MutableStateFlow(0)

    val chargeStatue = _chargeStatue.asStateFlow()

    /**
     * Device clock in milliseconds, taken from the P6 or P2 time report.
     */
    private val _deviceTimeState = MutableStateFlow<Long?>(null)

    val deviceTimeState = _deviceTimeState.asStateFlow()

    /**
     * Free and total storage bytes, set by setDeviceStorage and reset to null by
     * resetDeviceStorageState.
     */
    private val _deviceStorageState = MutableStateFlow<Pair<Long, Long>?>(null)

    val deviceStorageState = _deviceStorageState.asStateFlow()

    /**
     * True only while the bike computer's last status update was CONNECTED. It is set
     * synchronously, unlike the posted mStopWatchDevice, so resumeSyncFitFiles can read it at
     * once.
     */
    private val _bikeComputerState = MutableStateFlow(false)

    val bikeComputerState = _bikeComputerState.asStateFlow()

    /**
     * Set by deleteStopWatchDevice and cleared when connectDeviceWrapper starts a new attempt.
     * While it is set, status updates and connect-fail or disconnect callbacks for the bike
     * computer are not published.
     */
    private var hasDeleteStopWatchDevice = false

    private val mCourseModel = UnPeekLiveData<CourseModel>()

    /**
     * Buffer for one block of BleConfig.STX_SIZE bytes. It is reused, so a clone is sent to the
     * save thread each time.
     */
    private var receivedByteData = ByteArray(BleConfig.STX_SIZE)

    /**
     * FIT_LIST_FILE_NAME while the list is fetched, a record name during a file download, and
     * empty when idle. isSyncingFit and manual queuing both read it.
     */
    private var currentTransferFileName = ""

    /**
     * The step of the receive state machine. onReceivedData drops notifications in STATE_INIT and
     * in any state it has no handler for.
     */
    private var currentTransferState = FileReceiveState.STATE_INIT

    /**
     * Buffer for the size header of BleConfig.SOH_SIZE bytes, filled across notifications when the
     * header arrives in pieces.
     */
    private var receivedFileSizeByteData = ByteArray(BleConfig.SOH_SIZE)

    /**
     * Base timeout. Steps wait two or three times this, and a restart after the stop command waits
     * 1000 ms.
     */
    private val BASE_OPT_TIME_OUT = 1000L

    /**
     * Timeouts allowed while receiving blocks. Only a STEP3 timeout spends one, and each accepted
     * data notification resets retryCount to this value.
     */
    private var DEFAULT_RETRY_COUNT = 5

    private var retryCount = 5

    /**
     * Save thread message kinds: MESSAGE_DATA carries one block under the key data, and
     * MESSAGE_COMPLETE finishes the file.
     */
    private val MESSAGE_DATA = 111

    private val MESSAGE_COMPLETE = 222

    /**
     * Main-thread handler that runs the timeout Runnable and receives MSG_NAK_SEQ. A MSG_NAK_SEQ
     * that is not removed in time runs the timeout handler directly.
     */
    private var mainHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_NAK_SEQ) {
                downloadFitErrorTimer.run()
            }
        }
    }

    //文件同步超时处理
    private val downloadFitErrorTimer = Runnable { onDownloadFitErrorTimer() }

    /**
     * Records waiting to be downloaded, taken from the front one at a time. Entries are unique by
     * name because every insert checks for an existing name first.
     */
    private var mDownLoadQueue = ArrayList<FITRecord>()

    /**
     * Records from the device's file list, newest first. The record objects are changed in place
     * from several threads, and the same list is posted again to redraw.
     */
    val fitRecords = UnPeekLiveData.Builder<ArrayList<FITRecord>>().setAllowNullValue(true).create()

    /**
     * Download and upload percent for the named file.
     */
    val syncFitProgress = UnPeekLiveData<SyncFitFileProgress>()

    /**
     * Posted with the file path once a non-empty file is complete. downLoadFitFail is used instead
     * for empty files, give-ups, the 0x4B status and every exitFitSync.
     */
    val downLoadFitSuccess = UnPeekLiveData<DownLoadFitFileResult>()

    val downLoadFitFail = UnPeekLiveData<DownLoadFitFileResult>()

    /**
     * SYNCING from syncFitRecord until the queue runs out or the sync is stopped, then NOT_SYNCED.
     */
    val syncingFit = MutableLiveData<SyncState>()

    /** Each ride-file upload's outcome (false: the server did not take it). */
    private val _uploadErrorEventFlow = MutableSharedFlow<Boolean>(extraBufferCapacity = 8)
    val uploadErrorEventFlow = _uploadErrorEventFlow.asSharedFlow()

    /** The name of each file whose transfer from the device was given up. */
    private val _transferErrorEventFlow = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val transferErrorEventFlow = _transferErrorEventFlow.asSharedFlow()

    /**
     * Set by clearAllFits and completed by parseExtraInfo when the device answers with its storage
     * info.
     */
    private var readExtraInfoDeferred: CompletableDeferred<P6Helper.ExtraInfo>? = null

    // A single 0x04 byte marks the end of a transmission
    private fun checkEOT(data: ByteArray): Boolean{
        return data.size == 1 && data[0].safeToInt() == BleConfig.OP_CODE_EOT
    }

    // A single 0x12 byte means the device has no file with the requested name
    private fun checkFileExist(data: ByteArray): Boolean {
        // On a miss the state returns to STATE_INIT and MESSAGE_COMPLETE is queued. For a record,
        // the save thread then finds the file empty, marks the record failed and starts the next
        // queued one. Any other reply counts as the file existing.
        if (data.size == 1 && data[0].safeToInt() == BleConfig.OP_CODE_DEVICE_ERROR_NO_FILE) {
            LogHelper.logd(TAG, "device has no target file: $currentTransferFileName")
            currentTransferState = FileReceiveState.STATE_INIT
            saveFileHandler?.obtainMessage()?.let {
                it.what = MESSAGE_COMPLETE
                saveFileHandler?.sendMessage(it)
                mainHandler.removeCallbacks(downloadFitErrorTimer)
            }
            return false
        }
        return true
    }

    /**
     * Logs out locally. The bike computer is deleted and all links dropped, the global session
     * values are reset and stored settings removed. The month, day and record tables are then
     * cleared on the io scheduler, with the outcome logged on the main thread.
     */
    private fun clearUserInfo() {
        deleteStopWatchDevice()
        disconnectAllDevice()
        GlobalValue.login = false
        GlobalValue.userToken = "token"
        GlobalValue.userWeight = 0f
        GlobalValue.unitType = 0
        val context = ContextProvider.applicationContext
        PreferenceUtil.remove(context, Constant.AUTO_SYNC_FIT_FILE)
        PreferenceUtil.remove(context, Constant.USE_SYSTEM_DEFAULT_TIMEZONE)
        PreferenceUtil.remove(context, Constant.TOKEN)
        PreferenceUtil.remove(context, Constant.UNIT_TYPE)
        PreferenceUtil.remove(context, Constant.CONNECTED_DEVICE)
        PreferenceUtil.remove(context, Constant.USER_INFO)
        PreferenceUtil.remove(context, Constant.FTP)
        PreferenceUtil.remove(context, Constant.MHR)

        // A one-item Observable is used only to run the three clearData calls off the main thread.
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

    /**
     * Connects through model when Bluetooth is on. Otherwise the device is marked CONNECT_FAIL at
     * once instead of waiting for the adapter.
     */
    private fun connectDeviceIfBluetoothOn(
        model: GlobalViewModel,
        device: Device,
        forStopWatch: Boolean,
        isReconnect: Boolean
    ) {
        if (BleUtil.isBluetoothOn()) {
            model.connectDeviceWrapper(device, forStopWatch, isReconnect)
        } else {
            model.updateDeviceConnectStatus(device, ConnectState.CONNECT_FAIL, isReconnect)
        }

    }

    /**
     * Connects and wires three callbacks. Success stores the BleDevice and gatt and posts
     * CONNECTED. Failure posts CONNECT_FAIL in the cases below. Disconnect stops searching, ends
     * any sync and posts DISCONNECTED to whichever stored device has the lost address.
     */
    private fun connectDeviceInternal(device: Device, isForStopWatch: Boolean) {
        repo.connectDevice(device, { data, gatt ->
            LogHelper.logd(TAG, "---------------connect success = " + device.deviceName)
            //connect success
            device.device = data
            // The name the link reports is preferred. The stored name is kept otherwise, and
            // unknown_device is used only if both are empty.
            if (data.name.isNullOrEmpty()) {
                if (device.deviceName.isEmpty()) {
                    device.deviceName = "unknown_device"
                }
            } else {
                device.deviceName = data.name
            }
            device.gatt = gatt
            updateDeviceConnectStatus(device, ConnectState.CONNECTED, isForStopWatch)

            if (!isM5M7Type()) {
                ToastUtil.showShortSucceed(ResUtil.getString(R.string.common_connect_succeed))
            }

        }, {
            //connect fail
            LogHelper.logd(TAG, "---------------connect fail = " + device.deviceName)
            // A failed bike computer that was not deleted reports CONNECT_FAIL and skips the check
            // below.
            if (mStopWatchDevice.value != null && mStopWatchDevice.value!!.deviceAddress == it.mac) {
                if (!hasDeleteStopWatchDevice) {
                    updateDeviceConnectStatus(device, ConnectState.CONNECT_FAIL, isForStopWatch)
                    return@connectDevice
                }
            }

            // Otherwise a failure is posted only when isForStopWatch is set or the device is none
            // of the bike computer types listed.
            if (isForStopWatch || device.deviceType.type != DeviceType.M1 && device.deviceType.type != DeviceType.ROCK_M1 && device.deviceType.type != DeviceType.M2 &&
                device.deviceType.type != DeviceType.M3 &&
                device.deviceType.type != DeviceType.M1PRO &&
                device.deviceType.type != DeviceType.M5 &&
                device.deviceType.type != DeviceType.M7 &&
                device.deviceType.type != DeviceType.P6 &&
                device.deviceType.type != DeviceType.P2

            ) {
                updateDeviceConnectStatus(device, ConnectState.CONNECT_FAIL, isForStopWatch)
            }
        }, { data, gatt, isActive ->
            LogHelper.logd(TAG, "---------------disconnected = " + device.deviceName)
            repo.stopSearch()
            if (isSyncingFit()) {
                ToastUtil.showShortFail(ResUtil.getString(R.string.global_view_model_ble_disconnect))
            }
            // the link's notifications are gone with it, so their handles are let go too
            exitFitSync(isUnregisterNotify = true)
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
                    // After deleteStopWatchDevice the page value is 2 and the deleted flag is set,
                    // so the removed bike computer is not posted again.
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
     * Bridges the callback download to a coroutine on the IO dispatcher. Failure resumes with an
     * empty string, so callers test for empty rather than catch.
     */
    private suspend fun downloadFile(url: String) = withContext(Dispatchers.IO) {
        suspendCancellableCoroutine<String> {
            downloadFile(url, Consumer { path -> it.resume(path) }, Consumer { _ -> it.resume("") })
        }
    }

    /**
     * The file is saved under BleConfig.BASE_DIR_PATH, named after the URL's last path segment: a
     * URL ending in a/b.fit is saved as BASE_DIR_PATH/b.fit, and a URL ending in / gives an empty
     * name. succeed gets the local path; fail gets the URL.
     */
    fun downloadFile(
        url: String,
        succeed: Consumer<String>,
        fail: Consumer<String>
    ) {
        val urlPoints = url.split("/")
        val tempFileName = if (urlPoints.isNotEmpty()) urlPoints.last() else ""
        val downloadFilePath = BleConfig.BASE_DIR_PATH + "/" + tempFileName

        deviceRepo.downloadFitFile(
            null, url, downloadFilePath,
            {
                succeed.accept(downloadFilePath)
            },
            { e ->
                LogHelper.logd(TAG, "download fit file fail: $downloadFilePath, ${e.message}")
                fail.accept(url)
            })

    }

    //CRC-16 校验（多项式 0xA001）
    private fun crcCheck(`val_`: ByteArray, check: Int): Boolean {
        // Bitwise CRC-16 starting from 0, with no final XOR. Each byte is XORed into crc, then crc
        // is shifted right eight times, with the polynomial XORed in whenever the bit shifted out
        // was 1. An empty array yields 0.
        var crc = 0
        for (i in `val_`) {
            crc = crc xor i.safeToInt()
            for (j in 0..7) {
                crc = if (crc and 1 > 0) {
                    crc shr 1 xor 40961
                } else {
                    crc shr 1
                }
            }
        }
        return crc == check
    }

    //下载超时后按当前步骤重试
    private fun downLoadFailRetry(state: FileReceiveState) {
        // Nothing happens without a current device. The action depends on the step that timed out.
        // STEP0 is only logged here, because onDownloadFitErrorTimer restarts that step itself.
        currentTransferDevice?.let { device ->
            when (state) {
                FileReceiveState.STEP0_GET_DEVICE_STATUS -> {
                    LogHelper.logi(TAG, "down load time out, do nothing, name = " + currentTransferFileName + ", state = " + state.name)
                }
                // A stalled name or size request is cancelled with the stop command. Once that
                // write reports back, the same list or record is requested again from STEP0.
                FileReceiveState.STEP1_CHECK_FILE_EXIST,
                FileReceiveState.STEP2_GET_FILE_SIZE -> sendStopCmd(device, Consumer<String> {
                    if (currentTransferFileName == FIT_LIST_FILE_NAME) {
                        LogHelper.logi(TAG, "down load time out, retry sync, name = filelist.txt, state = " + state.name)
                        fetchFitRecordsFromDevice(device)
                    } else {
                        LogHelper.logi(TAG, "down load time out, retry sync, name = " + currentTransferFileName + ", state = " + state.name)
                        currentTransferFitRecord?.let {
                            //再次请求此文件
                            syncFitRecord(it)
                        }
                    }
                })
                //接收字节流
                FileReceiveState.STEP3_RECEIVE_STX_DATA -> {
                    //消耗一次重试机会
                    retryCount--

                    //请求重发
                    sendNAK(device)
                    //重置传输资源
                    dataPacketCounter = 0

                    // The wait after a NAK is two base timeouts. If nothing valid arrives, the
                    // timer comes back here with one retry fewer.
                    mainHandler.postDelayed(downloadFitErrorTimer, BASE_OPT_TIME_OUT * 2)
                }
                else -> {
                }
            }
        }
    }

    //下载文件的回调
    private fun onDownloadSucceed(result: Consumer<String>, url: String, file: File) {
        LogHelper.logd(TAG, "download file succeed")
        result.accept(url)
    }

    private fun onDownloadFail(url: String, filePath: String, result: Consumer<String>, e: Throwable) {
        LogHelper.loge(TAG, "download file fail, url = $url, filePath = $filePath")
        result.accept("download file fail, url = $url")
    }

    /**
     * Downloads one at a time in list order, because each downloadFile call suspends until it
     * finishes. onProgress gets the count done and the total, such as 2 and 3. A failed download
     * leaves an empty path in the result.
     */
    private suspend fun downloadFiles(urls: List<String>, onProgress: (progress: Int, total: Int) -> Unit): List<String> {
        return urls.mapIndexed { index, url ->
            val path = downloadFile(url)
            onProgress(index + 1, urls.size)
            path
        }
    }

    /**
     * 文件下载超时处理：重试，或放弃当前文件并继续下载队列中的下一个
     */
    private fun onDownloadFitErrorTimer() {
        // Runs only while receivedFile is set, so a finished or exited transfer ignores a late
        // timer. Branches in order: a STEP0 timeout restarts; a STEP0 to STEP3 timeout with
        // retries left retries; anything else gives the file up. The last case covers every
        // STEP5_EOT1 or STEP6_EOT2 timeout and a STEP3 timeout after the retries are spent.
        receivedFile?.let { file ->
            when {
                // A timeout while asking for the device status sends stop and restarts a second
                // later, without spending a retry.
                currentTransferState == FileReceiveState.STEP0_GET_DEVICE_STATUS -> {
                    //如果文件接收失败发生在第一步，就要向设备重新下发sync指令
                    currentTransferDevice?.let { device ->
                        sendStopCmd(device, Consumer<String> {
                            mainHandler.postDelayed(Runnable {
                                //重新同步
                                if (currentTransferFileName == FIT_LIST_FILE_NAME) {
                                    fetchFitRecordsFromDevice(device)
                                } else {
                                    currentTransferFitRecord?.let { f -> syncFitRecord(f) }
                                }
                            }, 1000)
                        })
                        return
                    }
                }
                retryCount > 0
                        && (currentTransferState == FileReceiveState.STEP0_GET_DEVICE_STATUS
                                || currentTransferState == FileReceiveState.STEP1_CHECK_FILE_EXIST
                                || currentTransferState == FileReceiveState.STEP2_GET_FILE_SIZE
                                || currentTransferState == FileReceiveState.STEP3_RECEIVE_STX_DATA)
                -> {
                    //重试
                    LogHelper.loge(TAG, "down load " + currentTransferFileName + " time out, state = " + currentTransferState.name + ", left retry count = " + retryCount)
                    downLoadFailRetry(currentTransferState)
                }
                else -> {
                    //放弃下载
                    LogHelper.loge(TAG, "down load file fail, path = : " + file.path + ", state = " + currentTransferState.name)
                    // A failed list ends the whole sync. A failed record is marked SYNC_FAIL in
                    // the shown list and the queue moves on.
                    if (currentTransferFileName == FIT_LIST_FILE_NAME) {
                        exitFit()
                    } else {
                        //设置下载结果 - 失败
                        fitRecords.value?.let { list ->
                            for (it in list) {
                                if (it.name == currentTransferFileName) {
                                    it.state = SyncState.SYNC_FAIL
                                }
                            }
                        }
                    }
                    downLoadFitFail.postValue(DownLoadFitFileResult(currentTransferFileName, file.path, false))
                    _transferErrorEventFlow.tryEmit(currentTransferFileName)
                    currentTransferFileName = ""

                    currentTransferState = FileReceiveState.STATE_INIT
                    // Continue with the next queued record, or report the sync as finished when
                    // none is left.
                    if (!mDownLoadQueue.isEmpty()) {
                        syncFitRecord(mDownLoadQueue.removeAt(0))
                    } else {
                        syncingFit.postValue(SyncState.NOT_SYNCED)
                        LogHelper.logd(TAG, "keep sync, but no more fit file need download")
                    }
                }
            }
        }
    }

    /**
     * Ends a sync: the queue is emptied, the state reset and exitFitSync called without dropping
     * notifications or the list.
     */
    private fun exitFit() {
        syncingFit.postValue(SyncState.NOT_SYNCED)
        mDownLoadQueue.clear()
        currentTransferState = FileReceiveState.STATE_INIT
        exitFitSync()
    }

    /**
     * 准备接收FIT文件
     */
    private fun prepareFitTransfer(currentTransferDevice: BleDevice, it: String) {
        //开启FIT保存线程
        if (!saveFileThreadStarted) {
            // The save thread is created once and reused until exitFitSync quits it.
            saveFileThreadStarted = true

            LogHelper.logd(TAG, "start file save thread")
            saveFileThread = HandlerThread("saveFileThread")
            saveFileThread!!.start()
            initHandler()
        }

        //设置状态
        prevSyncingStatus = false
        //重置接收数据包数目
        dataPacketCounter = 0

        //重置接收统计数据
        receivedByteCount = 0
        totalByteCount = 0
        receivedPacketCount = 0
        receivedFileSizeByteCount = 0

        //设置当前传输的设备
        this.currentTransferDevice = currentTransferDevice
        //清除当前传输的fit文件信息
        currentTransferFitRecord = null

        //STEP0：获取设备状态
        currentTransferState = FileReceiveState.STEP0_GET_DEVICE_STATUS
        LogHelper.logd(TAG, "STEP0_GET_DEVICE_STATUS")
        // Command 255 with an empty payload asks for the device status. handleStep0GetDeviceStatus
        // handles the reply, and the timer allows three base timeouts.
        sendCommand(255, "", currentTransferDevice)
        mainHandler.removeCallbacks(downloadFitErrorTimer)
        mainHandler.postDelayed(downloadFitErrorTimer, BASE_OPT_TIME_OUT * 3)

        val dirs = File(File(BleConfig.BASE_DIR_PATH), "fits/")
        if (!dirs.exists()) {
            dirs.mkdirs()
        }
        // Called from fetchFitRecordsFromDevice, so the name here is FIT_LIST_FILE_NAME. Any
        // earlier copy of the list is deleted and recreated empty, because the save thread only
        // appends.
        receivedFile = File(dirs, currentTransferFileName)
        receivedFile?.let { file ->
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
        }
    }

    /**
     * Ephemeris type sent to the server: HD for M1 and ROCK_M1, DF for any other type or when no
     * bike computer is set.
     */
    private fun getEphemerisType(): String {
        var type = "DF"
        mStopWatchDevice.value?.run {
            val deviceType = this.deviceType
            if (deviceType != null) {
                when (deviceType.type) {
                    //如果是新device加进来的，请修改这里为正确的值，确保能正常获取对应的历书
                    DeviceType.M1, DeviceType.ROCK_M1 -> type = "HD"
                    else -> {
                    }
                }
            }
        }
        return type
    }

    //获取GNSS信息的回调
    private fun onGetGNSSInfoSucceed(response: BaseResponse<*>, result: Consumer<GetGNSSInfoResp>) {
        val data = response.data as GetGNSSInfoResp
        result.accept(data)
    }

    private fun onGetGNSSInfoFail(e: CustomException, result: Consumer<String>) {
        LogHelper.loge(TAG, "getGNSSInfo fail " + e.errorMessage)
        result.accept(e.errorMessage)
    }

    //获取FIT文件的同步状态，并更新到列表中
    private fun getSyncRecordList(records: List<FITRecord>, deviceSn: String, fileNames: List<String>, succeed: Consumer<String>, fail: Consumer<String>) {
        // getSyncStatus stays set for the life of the request so isSyncingFit reports a sync
        // meanwhile; both outcomes clear it.
        getSyncStatus = true
        deviceRepo.getSyncRecordList(null, deviceSn, fileNames, { response ->
            response.data?.let { data ->
                for (record: FitSyncRecord in data) {
                    for (fitRecord in records) {
                        // Records are matched to server entries by name. Status 1 means synced and
                        // any other value not synced. An app activity flagged isDelete == 1 turns
                        // the record to DELETED. Records the server does not list keep their
                        // state.
                        if (record.fileName == fitRecord.name) {
                            fitRecord.state = when (record.status) {
                                0 -> SyncState.NOT_SYNCED
                                1 -> SyncState.SYNCED
                                else -> SyncState.NOT_SYNCED
                            }
                            fitRecord.appActivity = record.appActivity
                            if (fitRecord.appActivity != null && fitRecord.appActivity!!.isDelete == 1) {
                                fitRecord.state = SyncState.DELETED
                            }
                        }
                    }
                }
                succeed.accept("")
            }
            getSyncStatus = false
        }, {
            ToastUtil.showShortFail(ResUtil.getString(R.string.global_viewmodel_get_fit_sync_status_fail))
            fail.accept("")
            getSyncStatus = false
        })
    }

    //设备连接

    private fun connectDeviceWrapper(device: Device, search: Boolean = false, notifyStatus: Boolean = false) {
        // Returns without any status change while Bluetooth is off. A new attempt clears the
        // deleted flag so bike computer updates are published again, and posts CONNECTING first.
        if (!BleUtil.isBluetoothOn()) {
            return
        }
        hasDeleteStopWatchDevice = false
        reconnectCount = RECONNECT_COUNT
        LogHelper.logd(TAG, "---------------start connect device = ${device.deviceName}, address = ${device.deviceAddress}")
        updateDeviceConnectStatus(device, ConnectState.CONNECTING, notifyStatus)

        if (search) {
            var find = false
            // With search, scans for up to 30 seconds for devices of the same type. The first
            // device whose address matches is connected, with its fresh handles copied into
            // device. The scan's end callback reports CONNECT_FAIL only if no match came.
            repo.searchDevice(arrayListOf(device.deviceType), 30000L, {
                if (it.deviceAddress == device.deviceAddress) {
                    find = true
                    LogHelper.logd(TAG, "---------------rescan find target device")
                    device.device = it.device
                    device.gatt = it.gatt
                    device.signal = it.signal
                    connectDeviceInternal(device, notifyStatus)
                    repo.stopSearch()
                }
            }, {
                if (!find) {
                    LogHelper.logd(TAG, "---------------did not find target device")
                    updateDeviceConnectStatus(device, ConnectState.CONNECT_FAIL, notifyStatus)
                }
            })
        } else {
            connectDeviceInternal(device, notifyStatus)
        }
    }

    /**
     * Entered on the idle reply. Asks for the file by name with command 5, then waits three base
     * timeouts for the answer that handleStep1CheckFileExist checks.
     */
    private fun handleIdleStatus() {
        mainHandler.removeCallbacks(downloadFitErrorTimer)
        LogHelper.logd(TAG, "device idle, enter STEP1_CHECK_FILE_EXIST")
        currentTransferState = FileReceiveState.STEP1_CHECK_FILE_EXIST
        // Without a file name there is nothing to request, so the machine falls back to STATE_INIT
        // and later notifications are dropped.
        if (currentTransferFileName.isEmpty()) {
            currentTransferState = FileReceiveState.STATE_INIT
            LogHelper.logd(TAG, "transfer file name is error")
        } else {
            currentTransferDevice?.let {
                sendCommand(5, currentTransferFileName, it)
                mainHandler.removeCallbacks(downloadFitErrorTimer)
                mainHandler.postDelayed(downloadFitErrorTimer, 3 * BASE_OPT_TIME_OUT)
            }
        }
    }

    /**
     * Routes M5/M7 reports by id to the WiFi or charge parser; other ids are ignored.
     */
    private fun handleM5Report(bs: ByteArray) {
        when (P6Helper.getP6Id(bs)) {
            BleConfig.M5_ID_WIFI_REPORT -> parseM5WifiInfo(bs)
            BleConfig.M5_ID_CHARGE_REPORT -> parseM5ChargeInfo(bs)
        }
    }

    /**
     * Covers any single-byte status other than 0x04 or 0x4B. The device is stopped and, a second
     * later, the list or current record is requested again. It uses the bike computer from
     * mStopWatchDevice rather than currentTransferDevice.
     */
    private fun handleOtherStatus(bs: ByteArray) {
        LogHelper.loge(TAG, "device status is not idle, cannot begin sync file, state = 0X" + toHexString(bs[0]).uppercase(Locale.ROOT))
        mStopWatchDevice.value?.device?.let { device ->
            sendStopCmd(device) {
                mainHandler.postDelayed(Runnable {
                    if (currentTransferFileName == FIT_LIST_FILE_NAME) {
                        fetchFitRecordsFromDevice(device)
                    } else {
                        currentTransferFitRecord?.let {
                            syncFitRecord(it)
                        }
                    }
                }, 1000)
            }
        }
    }

    /**
     * Only the storage reply is handled; parseExtraInfo uses it to complete the clearAllFits wait.
     */
    private fun handleP6Message(bs: ByteArray) {
        when (P6Helper.getP6Id(bs)) {
            BleConfig.P6_ID_STORAGE_COMMAND -> {
                parseExtraInfo(bs)
            }
        }
    }

    /**
     * Reads the device clock from the P6 or P2 time report.
     */
    private fun handleP6Report(bs: ByteArray) {
        when (P6Helper.getP6Id(bs)) {
            BleConfig.P6_ID_TIME_COMMAND -> parseP6Info(bs)
            BleConfig.P2_ID_TIME_COMMAND -> parseP2Info(bs)
        }
    }

    /**
     * Handles the first EOT of a file. It checks the block count, flushes the last block to the
     * save thread and sends NAK, then moves to STEP5_EOT1 to wait for the second EOT.
     */
    private fun handleReceiveEOT(): Boolean {
        // An EOT while a NAK with sequence is pending belongs to the retried exchange and is
        // skipped.
        if (mainHandler.hasMessages(MSG_NAK_SEQ)) {
            LogHelper.logd(TAG, "nak seq retry, receive 0x04 ignore")
            return true
        }

        LogHelper.logd(TAG, "receive eot, enter STEP5_EOT1")
        // Expected blocks are totalByteCount rounded up to whole STX_SIZE blocks, so a file of two
        // and a half blocks needs 3. A mismatch flags the record badFit, which later sends it to
        // uploadErrorFitFile instead of the normal upload. A totalByteCount of 0 skips the check.
        val totalPacketCount = totalByteCount / BleConfig.STX_SIZE + if (totalByteCount % BleConfig.STX_SIZE == 0) 0 else 1
        if (totalPacketCount != 0 && receivedPacketCount != totalPacketCount) {
            LogHelper.loge(TAG, "receive eot, enter STEP5_EOT1: file transfer is going to end, received data packet count is error, receivedPacketCount = $receivedPacketCount, totalPacketCount = $totalPacketCount, totalByteCount = $totalByteCount")
            fitRecords.value?.filter { it.name == currentTransferFileName }?.forEach {
                it.badFit = true
            }
        }
        currentTransferState = FileReceiveState.STEP5_EOT1
        // The last block is flushed here because a block is otherwise saved only when the next one
        // starts. The save thread cuts any bytes beyond totalByteCount.
        saveFileHandler?.obtainMessage()?.let {
            it.what = MESSAGE_DATA
            val data = Bundle()
            data.putByteArray("data", receivedByteData.clone())
            it.data = data
            saveFileHandler?.sendMessage(it)
        }
        currentTransferDevice?.let {
            sendNAK(it)
            mainHandler.removeCallbacks(downloadFitErrorTimer)
            mainHandler.postDelayed(downloadFitErrorTimer, 3 * BASE_OPT_TIME_OUT)
        }
        return false
    }

    /**
     * Reached when the status reply is 0x4B. The whole sync is abandoned and the current record
     * fails, while the notifications stay registered.
     */
    private fun handleRideStatus() {
        LogHelper.logd(TAG, "receive 0x4B")
        mainHandler.removeCallbacks(downloadFitErrorTimer)
        syncingFit.postValue(SyncState.NOT_SYNCED)
        mDownLoadQueue.clear()
        currentTransferState = FileReceiveState.STATE_INIT
        currentTransferFitRecord?.state = SyncState.SYNC_FAIL
        downLoadFitFail.value = DownLoadFitFileResult(currentTransferFileName, "", false)
        exitFitSync(false, false)
        ToastUtil.showShortFail(ResUtil.getString(R.string.transfer_fail_ride))
    }

    private fun handleStep0GetDeviceStatus(bs: ByteArray) {
        // Only single-byte replies are status codes. Anything else is ignored and the timer keeps
        // running.
        when (bs.size) {
            1 -> {
                when (bs[0].safeToInt()) {
                    0x04 -> handleIdleStatus()
                    0x4B -> handleRideStatus()
                    else -> {
                        handleOtherStatus(bs)
                    }
                }
            }
        }
    }

    /**
     * Unless the device reported a missing file, the size header is requested with the trigger C,
     * allowing three base timeouts.
     */
    private fun handleStep1CheckFileExist(bs: ByteArray) {
        if (checkFileExist(bs)) {
            LogHelper.logd(TAG, "file exists, enter STEP2_GET_FILE_SIZE")
            currentTransferState = FileReceiveState.STEP2_GET_FILE_SIZE

            currentTransferDevice?.let {
                sendTransferDataTrigger("C", it)
                mainHandler.removeCallbacks(downloadFitErrorTimer)
                mainHandler.postDelayed(downloadFitErrorTimer, 3 * BASE_OPT_TIME_OUT)
            }
        }
    }

    /**
     * Parses the size header: NUL-padded text of two space-separated fields, the second being the
     * size, so a second field of 20480 gives totalByteCount 20480. Pieces arriving over several
     * notifications are gathered first. On success ACK is sent, then C to start the data.
     */
    private fun handleStep2GetFileSize(bs: ByteArray): Boolean {
        if (!checkFileExist(bs)) {
            return true
        }
        // Continuation: copy at most what the buffer still lacks, and wait until it is full.
        if (receivedFileSizeByteCount != 0) {
            val inc = receivedFileSizeByteData.size - receivedFileSizeByteCount
            if (bs.size <= inc) {
                System.arraycopy(bs, 0, receivedFileSizeByteData, receivedFileSizeByteCount, bs.size)
                receivedFileSizeByteCount += bs.size
            } else {
                System.arraycopy(bs, 0, receivedFileSizeByteData, receivedFileSizeByteCount, inc)
                receivedFileSizeByteCount += inc
            }
            if (receivedFileSizeByteCount < receivedFileSizeByteData.size) {
                return true
            }
            val fields = String(receivedFileSizeByteData)
                .trim('\u0000')
                .split(" ")
            // With anything other than two fields, or a non-numeric size, onParseFileSizeFail
            // zeroes totalByteCount and the state stays STEP2_GET_FILE_SIZE. The timeout then
            // stops the transfer and requests the file again.
            if (fields.size != 2) {
                onParseFileSizeFail(bs)
                return true
            } else {
                try {
                    totalByteCount = fields[1].toInt()
                    receivedFileSizeByteCount = 0
                } catch (e: Exception) {
                    onParseFileSizeFail(bs)
                    return true
                }
            }
        } else {
            // slice(3..size - 3) drops three leading and two trailing bytes: a 10-byte
            // notification keeps bytes 3 to 7. If fewer than SOH_SIZE bytes remain, they start the
            // buffer and parsing waits for the rest.
            val payload = bs.slice(3..bs.size - 3).toByteArray()

            if (payload.size < BleConfig.SOH_SIZE) {
                System.arraycopy(payload, 0, receivedFileSizeByteData, 0, payload.size)
                receivedFileSizeByteCount += payload.size
                return true
            }

            val fields = String(payload)
                .trim('\u0000')
                .split(" ")
            if (fields.size != 2) {
                onParseFileSizeFail(bs)
                return true
            } else {
                try {
                    totalByteCount = fields[1].toInt()
                    receivedFileSizeByteCount = 0
                } catch (e: Exception) {
                    onParseFileSizeFail(bs)
                    return true
                }
                LogHelper.logd(TAG, "totalByteCount = $totalByteCount")
            }
        }
        LogHelper.logd(TAG, "receive file size = $totalByteCount, enter STEP3_RECEIVE_STX_DATA")
        currentTransferState = FileReceiveState.STEP3_RECEIVE_STX_DATA

        // ACK goes first, and C is sent only after the ACK write reports back. The timer and start
        // time are set only then.
        currentTransferDevice?.let {  device->
            sendACK(device, {
                sendTransferDataTrigger("C", device) {
                    mainHandler.removeCallbacks(downloadFitErrorTimer)
                    mainHandler.postDelayed(downloadFitErrorTimer, 3 * BASE_OPT_TIME_OUT)
                    startSyncTime = System.currentTimeMillis()
                }
            })
        }
        return false
    }

    private fun onParseFileSizeFail(bs: ByteArray) {
        totalByteCount = 0
        LogHelper.loge(TAG, "get file size fail, name = $currentTransferFileName, data = ${ByteUtil.byteArrayToHexString(bs)}")
    }

    /**
     * Collects data blocks of STX_SIZE bytes spread over several notifications. The first
     * notification carries a header: 3 bytes, or in fast mode 0x55 0xAA plus a 3-byte sequence.
     * Later notifications carry raw data. The notification that completes the block also carries a
     * 2-byte CRC, high byte first, right after the data.
     */
    private fun handleStep3ReceiveStxData(bs: ByteArray) {
        // A single ride op code during the data step disconnects the bike computer and drops the
        // notification.
        if (bs.size == 1 && bs[0].safeToInt() == BleConfig.OP_CODE_RIDE) {
            // 刚好在sd 卡正在进行下载fit 时，用户开始骑行
            // 这时候需要断开设备
            LogHelper.loge(TAG, "fit transfer,but start ride, disconnect device")
            mStopWatchDevice.value?.let {
                disconnectDevice(it)
            }
            return
        }

        if (checkEOT(bs)) {
            handleReceiveEOT()
            return
        } else {
            // The previous block is complete, so a copy goes to the save thread and this
            // notification starts a new block.
            if (dataPacketCounter == BleConfig.STX_SIZE) {
                dataPacketCounter = 0
                saveFileHandler?.obtainMessage()?.let {
                    it.what = MESSAGE_DATA
                    val data = Bundle()
                    data.putByteArray("data", receivedByteData.clone())
                    it.data = data
                    saveFileHandler?.sendMessage(it)
                }
            }
            when (dataPacketCounter) {
                0 -> {// start
                    val payload: ByteArray
                    // In fast mode a block is accepted only with the 0x55 0xAA header and sequence
                    // receivedPacketCount + 1, so after 3 verified blocks the next must carry 4. A
                    // frame shorter than 5 bytes gets sequence -1 and is rejected.
                    if (isFastFitSyncMode()) {
                        val pkgHeader = bs.take(2).toByteArray()
                        val pkgSeq = if (bs.size >= 5) ByteUtil.getUnsignedThreeByteIntLittleEndian(bs.slice(2..4).toByteArray()) else -1
                        if (!pkgHeader.contentEquals(byteArrayOf(0x55, 0xAA.toByte())) || pkgSeq != receivedPacketCount + 1) {
                            // While a NAK with sequence is pending, further mismatches are dropped
                            // so only one request is outstanding.
                            if (mainHandler.hasMessages(MSG_NAK_SEQ)) {
                                LogHelper.logd(TAG, "nak retry, ignore")
                                return
                            }
                            LogHelper.loge(TAG, "received unexpected pkg header, pkgHeader = ${ByteUtil.byteArrayToHexString(pkgHeader)}, pkgSeq = $pkgSeq, expected pkgSeq = ${receivedPacketCount + 1}")
                            currentTransferDevice?.let {
                                sendNAKWithSeqWithTimeOut(it, receivedPacketCount + 1)
                            } ?: run {
                                // Without a device the NAK cannot be sent, so MSG_NAK_SEQ is fired
                                // at once to run the timeout handler.
                                mainHandler.removeMessages(MSG_NAK_SEQ)
                                mainHandler.sendEmptyMessage(MSG_NAK_SEQ)
                            }
                            return
                        }
                        // A good header cancels the pending NAK timeout.
                        mainHandler.removeMessages(MSG_NAK_SEQ)
                        LogHelper.logd(TAG, "received expected pkg header, pkgSeq = $pkgSeq, expected pkgSeq = ${receivedPacketCount + 1}")
                        payload = bs.slice(5..bs.size - 1).toByteArray()
                    } else {
                        payload = bs.slice(3..bs.size - 1).toByteArray()
                    }
                    // The copy is capped at the block size; extra bytes in the first notification
                    // are dropped.
                    val copyLength = minOf(payload.size, receivedByteData.size)
                    System.arraycopy(payload, 0, receivedByteData, 0, copyLength)
                    dataPacketCounter += copyLength
                    LogHelper.logd(TAG, "received byte count: $dataPacketCounter， inc size 1 = ${payload.size}")
                }
                // normal
                else -> {
                    // Bytes that still leave the block short are appended. Otherwise only inc
                    // bytes are taken to complete the block, and the rest of the notification
                    // holds the CRC.
                    if (bs.size + dataPacketCounter < BleConfig.STX_SIZE) {
                        System.arraycopy(bs, 0, receivedByteData, dataPacketCounter, bs.size)
                        dataPacketCounter += bs.size
                        LogHelper.logd(TAG, "received byte count: $dataPacketCounter， inc size 2 = ${bs.size}")
                    } else {
                        val inc = BleConfig.STX_SIZE - dataPacketCounter
                        val payload = bs.slice(0 until inc).toByteArray()
                        System.arraycopy(payload, 0, receivedByteData, dataPacketCounter, inc)
                        dataPacketCounter += payload.size
                        LogHelper.logd(TAG, "received byte count: $dataPacketCounter， inc size 3 = ${payload.size}")
                        // crc
                        val crcLowIndex = 1 + BleConfig.STX_SIZE - (dataPacketCounter - payload.size)
                        // crcLowIndex works out to inc + 1, so the CRC is bs[inc] (high) and
                        // bs[inc + 1] (low). If the block lacked 10 bytes, bs[0..9] is data and
                        // bs[10], bs[11] is the CRC. A notification too short to hold both fails
                        // the check.
                        val result = if (crcLowIndex < bs.size) {
                            val crcHighByte = bs[inc].safeToInt() shl 8
                            val crcLowByte = bs[crcLowIndex].safeToInt()
                            val crc = crcHighByte + crcLowByte
                            crcCheck(receivedByteData, crc)
                        } else {
                            false
                        }
                        // A bad CRC discards the whole block. A NAK asks for it again, carrying
                        // the expected sequence in fast mode, and the counter restarts from 0
                        // without touching retryCount.
                        if (!result) {
                            LogHelper.loge(TAG, "CRC check fail, file = $currentTransferFileName, state = ${currentTransferState.name}")
                            currentTransferDevice?.let {
                                if (isFastFitSyncMode()) {
                                    sendNAKWithSeqWithTimeOut(it, receivedPacketCount + 1)
                                } else {
                                    sendNAK(it)
                                }
                            }
                            dataPacketCounter = 0
                            mainHandler.removeCallbacks(downloadFitErrorTimer)
                            mainHandler.postDelayed(downloadFitErrorTimer, 2 * BASE_OPT_TIME_OUT)
                            return
                        }
                        // A verified block counts toward receivedPacketCount, which the next
                        // fast-mode header and the EOT check rely on.
                        receivedPacketCount += 1
                        LogHelper.logd(TAG, "CRC check success, Send ACK --------------------------------------------------")
                        currentTransferDevice?.let {
                            // Only normal mode ACKs each block; fast mode answers only errors,
                            // with a sequenced NAK.
                            if (!isFastFitSyncMode()) {
                                sendACK(it)
                            }
                            retryCount = DEFAULT_RETRY_COUNT//重置retryCount,表示当前正常
                            mainHandler.removeCallbacks(downloadFitErrorTimer)
                            mainHandler.postDelayed(downloadFitErrorTimer, 2 * BASE_OPT_TIME_OUT)
                            return
                        }
                    }
                }
            }
            retryCount = DEFAULT_RETRY_COUNT//重置retryCount,表示当前正常

        }
        mainHandler.removeCallbacks(downloadFitErrorTimer)
        mainHandler.postDelayed(downloadFitErrorTimer, 2 * BASE_OPT_TIME_OUT)

    }

    /**
     * Second EOT: ACK it and wait for the closing reply. Any other bytes are ignored.
     */
    private fun handleStep5Eot1(bs: ByteArray) {
        if (checkEOT(bs)) {
            LogHelper.logd(TAG, "receive eot1, enter STEP6_EOT2")
            currentTransferState = FileReceiveState.STEP6_EOT2
            currentTransferDevice?.let {
                sendACK(it)
                mainHandler.removeCallbacks(downloadFitErrorTimer)
                mainHandler.postDelayed(downloadFitErrorTimer, 3 * BASE_OPT_TIME_OUT)
            }
        }
    }

    /**
     * Only the reply whose hex form is 0x040004 completes the file. Any other reply is ignored,
     * and the timer then gives the file up.
     */
    private fun handleStep6Eot2(receivedData: ByteArray) {
        when (ByteUtil.byteArrayToHexString(receivedData)) {
            "0x040004" -> {
                // 接收到 EOT, 接收成功
                LogHelper.logd(TAG, "receive eot2, receive succeed STEP6_EOT2")
                currentTransferState = FileReceiveState.STATE_INIT
                saveFileHandler?.apply {
                    val msg = obtainMessage()
                    msg.what = MESSAGE_COMPLETE
                    sendMessage(msg)
                }
                this.mainHandler.removeCallbacks(downloadFitErrorTimer)
            }
            else -> {

            }
        }
    }

    /**
     * Builds the save thread's handler. It runs on that thread, so file writes and list parsing
     * stay off the main thread. LiveData is updated with postValue, and the next transfer step is
     * posted to mainHandler.
     */
    private fun initHandler() {
        saveFileThread?.let {
            saveFileHandler = Handler(it.looper, Handler.Callback { msg ->
                if (msg.what == MESSAGE_DATA) {
                    val bundle = msg.data
                    bundle.getByteArray("data")?.let { bytes ->
                        var fileOutputStream: FileOutputStream? = null
                        try {
                            receivedFile?.let { file ->
                                fileOutputStream = FileOutputStream(file, true)
                                // Bytes past totalByteCount are never written. With totalByteCount
                                // 1500 and 1200 already written, only the first 300 bytes of a
                                // block are kept. With totalByteCount 0, or with every byte
                                // written, nothing is written and no progress is posted.
                                val totalByteCount = totalByteCount
                                val ceiling = totalByteCount - receivedByteCount
                                if (ceiling > 0) {
                                    if (bytes.size <= ceiling) {
                                        receivedByteCount += bytes.size
                                        fileOutputStream?.write(bytes)
                                    } else {
                                        receivedByteCount += ceiling
                                        val valueToWrite = ByteArray(ceiling)
                                        System.arraycopy(bytes, 0, valueToWrite, 0, ceiling)
                                        fileOutputStream?.write(valueToWrite)
                                    }

                                    // Progress is the written share rounded to a whole percent:
                                    // 300 of 1200 bytes gives 25.
                                    val floatPercent =
                                        (receivedByteCount.toFloat() / totalByteCount * 100).roundToInt() * 1.0f
                                    val percent = floatPercent.roundToInt()

                                    fitRecords.value?.forEach {
                                        if (it.name == currentTransferFileName) {
                                            it.uploadProgress = percent
                                        }
                                    }

                                    LogHelper.logd(
                                        TAG, "download fit file: " +
                                                "$currentTransferFileName, " +
                                                "progress = $percent"
                                    )
                                    syncFitProgress.postValue(
                                        SyncFitFileProgress(
                                            percent, currentTransferFileName
                                        )
                                    )
                                }
                            }
                            LogHelper.loge(
                                TAG, "save data to file, " +
                                        "file = $currentTransferFileName, " +
                                        "state = ${currentTransferState.name}"
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            fileOutputStream?.close()
                        }
                    }
                } else if (msg.what == MESSAGE_COMPLETE) {
                    // On completion the file is either the device's file list or a ride file.
                    receivedFile?.let { it ->
                        if (currentTransferFileName == FIT_LIST_FILE_NAME) {
                            try {
                                // Cleared first so isSyncingFit no longer counts the list fetch as
                                // running.
                                currentTransferFileName = ""
                                // The list file is padded with NUL characters
                                val fitRecordListStr = it.readText(Charsets.UTF_8).trim('\u0000')
                                LogHelper.logd(TAG, "fit record list:\n$fitRecordListStr")
                                val fitRecords = ArrayList<FITRecord>()
                                // Each CRLF-separated line must have two space-separated fields, a
                                // name and a size in bytes. The list's own entry and all other
                                // lines are skipped. The shown size is size / 1024 with one
                                // decimal, so 20480 shows as 20.0. A non-numeric size throws, and
                                // the catch below drops the whole list.
                                fitRecordListStr.split("\r\n").forEach {
                                    val args = it.split(" ")
                                    if (args.size == 2 && args[0] != FIT_LIST_FILE_NAME) {
                                        val fitRecord = FITRecord(
                                            args[0], "%.1f".format(args[1].toFloat() / 1024), args[1].toInt()
                                        )
                                        fitRecords.add(fitRecord)
                                    }
                                }

                                // 排序
                                val sortedFitRecords = sortFitRecordList(fitRecords)
                                fitRecords.clear()
                                fitRecords.addAll(sortedFitRecords)

                                this.fitRecords.postValue(fitRecords)
                                LogHelper.loge(TAG, "*** down load fit list success, begin to sync fit ***")
                                // Server sync states are fetched next, since loadRecord defaults
                                // to true, and syncFitFilesResult then queues what is not synced.
                                syncFitFiles(fitRecords)
                            } catch (err: Exception) {
                                err.printStackTrace()
                            }
                        } else {
                            // An empty file, including one the device reported missing, fails the
                            // record and moves on to the next queued one.
                            if (it.length() == 0L) {
                                fitRecords.value?.forEach { fitRecord ->
                                    if (fitRecord.name == currentTransferFileName) {
                                        fitRecord.state = SyncState.SYNC_FAIL
                                    }
                                }
                                downLoadFitFail.postValue(DownLoadFitFileResult(currentTransferFileName, it.path, false))
                                currentTransferFileName = ""
                                currentTransferState = FileReceiveState.STATE_INIT
                                if (mDownLoadQueue.isNotEmpty()) {
                                    syncFitRecord(mDownLoadQueue.removeAt(0))
                                } else {
                                    syncingFit.postValue(SyncState.NOT_SYNCED)
                                    LogHelper.logd(TAG, "${receivedFile?.name} not exist, keep sync, but no more fit file need download")
                                }
                            } else {
                                downLoadFitSuccess.postValue(DownLoadFitFileResult(currentTransferFileName, it.path, true))
                                // The transfer fields are cleared, and the upload and next
                                // download started, inside the branch for the record whose name
                                // matches.
                                fitRecords.value?.forEach { fitRecordElem ->
                                    if (fitRecordElem.name == currentTransferFileName) {
                                        val fitRecord = fitRecordElem
                                        fitRecordElem.fitFilePath = it.path
                                        currentTransferFileName = ""
                                        currentTransferFitRecord = null
                                        receivedFile = null

                                        val currentTime = System.currentTimeMillis()
                                        // 计算总花费时间（以毫秒为单位）
                                        val spendTime = currentTime - startSyncTime
                                        LogHelper.logd(
                                            TAG, "success download fit file: ${fitRecord.name}，" +
                                                    " name = ${mStopWatchDevice.value?.deviceName}, spendTime:$spendTime, " +
                                                    "speed= ${totalByteCount / 1024f / (spendTime / 1000f)}KB/s"
                                        )


                                        // Uploads are posted to the main thread. A badFit file
                                        // goes to uploadErrorFitFile; other files go to
                                        // uploadRecordFile, whose result is stored on the record.
                                        // Without a device name no upload starts.
                                        mStopWatchDevice.value?.apply {
                                            val deviceName = this.deviceName ?: return@apply
                                            mainHandler.post {
                                                if (fitRecord.badFit) {
                                                    uploadErrorFitFile(deviceName, fitRecord.fitFilePath!!) {
                                                    }
                                                } else {
                                                    uploadRecordFile(deviceName, fitRecord.fitFilePath!!) {
                                                        fitRecord.appActivity = it
                                                    }
                                                }
                                            }
                                        }

                                        // The next download starts right after the upload call,
                                        // not after its result.
                                        mainHandler.post {
                                            if (mDownLoadQueue.isNotEmpty()) {
                                                syncFitRecord(mDownLoadQueue.removeAt(0))
                                            } else {
                                                syncingFit.postValue(SyncState.NOT_SYNCED)
                                                LogHelper.logd(TAG, "keep sync, but no more fit file need download")
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                true
            })
        }
    }

    /** These devices use the fast sync mode */
    private fun isFastFitSyncMode(): Boolean {
        return isM3OrM1PROType() || isM5M7Type() || isPowerMeter()
    }

    /**
     * True only for M3 or M1PRO; false when no bike computer is set.
     */
    private fun isM3OrM1PROType(): Boolean = mStopWatchDevice.value?.deviceType?.let {
        it.type == DeviceType.M3 || it.type == DeviceType.M1PRO
    } ?: false

    /**
     * Devices using the P6 frame layout: power meters and M5/M7. They receive commands on the
     * write characteristic and need only the UART notify registration.
     */
    private fun isP6Standard(): Boolean {
        return isPowerMeter() || isM5M7Type()
    }

    /**
     * Concatenates the files in list order into merged_<first name> beside the first file,
     * overwriting any older copy, and returns its path. An empty list throws from first().
     */
    private suspend fun mergeFiles(pathList: List<String>): String {
        return withContext(Dispatchers.IO) {
            // Appends the contents of all given files to one file next to the first one
            val firstFile = File(pathList.first())
            val mergedFile = File(firstFile.parentFile, "merged_${firstFile.name}")
            FileOutputStream(mergedFile).use { output ->
                pathList.forEach { path ->
                    output.write(File(path).readBytes())
                }
            }
            mergedFile.path
        }
    }

    /**
     * Dispatches each notification that is not a valid P6 frame to the handler for the current
     * step.
     */
    private fun onReceivedData(receivedData: ByteArray) {
        when (currentTransferState) {
            FileReceiveState.STEP0_GET_DEVICE_STATUS -> {
                handleStep0GetDeviceStatus(receivedData)
            }
            FileReceiveState.STEP1_CHECK_FILE_EXIST -> {
                handleStep1CheckFileExist(receivedData)
            }
            FileReceiveState.STEP2_GET_FILE_SIZE -> {
                handleStep2GetFileSize(receivedData)
            }
            FileReceiveState.STEP3_RECEIVE_STX_DATA -> {
                handleStep3ReceiveStxData(receivedData)
            }
            FileReceiveState.STEP5_EOT1 -> {
                handleStep5Eot1(receivedData)
            }
            FileReceiveState.STEP6_EOT2 -> {
                handleStep6Eot2(receivedData)
            }
            else -> {}
        }
    }

    /**
     * Reads the storage reply after the P6 header plus two bytes: a 2-byte fit count, then a
     * 4-byte unsigned free-space value, both little-endian. Zero fits means success: storage is
     * set with a 4M total, the sync is ended and the clearAllFits wait completes. A nonzero count
     * or a short frame fails that wait.
     */
    private fun parseExtraInfo(value: ByteArray): Result<P6Helper.ExtraInfo> {
        val baseOffset: Int = P6Helper.DATA_HEADER_SIZE + 2
        return runCatching {
            val buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
            buffer.position(baseOffset)
            val fitCount = buffer.readInt(2)
            // toUInt().toLong() keeps values above Int.MAX_VALUE positive: bytes FF FF FF FF give
            // 4294967295 rather than -1.
            val space = buffer.int.toUInt().toLong()
            P6Helper.ExtraInfo(fitCount, space)
        }.onSuccess { extraInfo ->
            LogHelper.logd(TAG, "parseExtraInfo $extraInfo")
            if (extraInfo.fitCount == 0) {
                setDeviceStorage(extraInfo.remainingBytes, 0x400000) // 4M
                exitFit()
                readExtraInfoDeferred?.complete(extraInfo)
            } else {
                readExtraInfoDeferred?.completeExceptionally(
                    RuntimeException("clear fit fail, fitCount:${extraInfo.fitCount}")
                )
            }
        }.onFailure { e ->
            readExtraInfoDeferred?.completeExceptionally(e)
            LogHelper.loge(TAG, "parseExtraInfo failed ${Log.getStackTraceString(e)}")
        }
    }

    /**
     * Byte 6 of the report is the charge value.
     */
    private fun parseM5ChargeInfo(value: ByteArray) {
        _chargeStatue.value = ByteUtil.getUnsigned8Bit(value[6])
    }

    /**
     * Byte 6 is the name length n, and the name bytes follow from byte 7, so n = 4 takes bytes 7
     * to 10. A length of 0 posts an empty name.
     */
    private fun parseM5WifiInfo(value: ByteArray) {
        val wifiNameSize = ByteUtil.getUnsigned8Bit(value[6])
        val wifiName = if (wifiNameSize > 0) {
            String(value.sliceArray(7..wifiNameSize + 6))
        } else {
            ""
        }
        this._wifiNameState.value = wifiName
    }

    /**
     * Bytes 22 to 25 of the P2 report hold the device time in seconds, stored here as
     * milliseconds.
     */
    private fun parseP2Info(value: ByteArray) {
        val time = ByteUtil.getUnsigned32Bit(value.sliceArray(22..25))
        _deviceTimeState.value = time.toLong() * 1000
    }

    /**
     * For P6 the time in seconds is at bytes 12 to 15.
     */
    private fun parseP6Info(value: ByteArray) {
        val time = ByteUtil.getUnsigned32Bit(value.sliceArray(12..15))
        _deviceTimeState.value = time.toLong() * 1000
    }

    /**
     * Runs after the stop command write. It ends the sync, tells the caller, then turns records
     * that were SYNCING back to PENDING_SYNC with progress 0 so a resume starts them over.
     */
    private fun pauseSyncFitFilesCallback(
        model: GlobalViewModel,
        callback: Consumer<String>?,
        result: String
    ) {
        model.exitFitSync()

        callback?.accept("")
        model.fitRecords.value?.forEach { record ->
            if (record.state == SyncState.SYNCING) {
                record.state = SyncState.PENDING_SYNC
                record.uploadProgress = 0
            }
        }
    }

    /**
     * Registers the report notification on the read/write characteristic and suspends until
     * registration succeeds or fails. Both outcomes resume normally, so the caller cannot tell
     * them apart. Reports go to the P6/P2 or M5/M7 parser by device family; other devices' reports
     * are dropped. The isActive checks prevent resuming twice.
     */
    private suspend fun register04Report(bleDevice: BleDevice) {
        return suspendCancellableCoroutine { cont ->
            repo.registerNotify(
                BleConfig.UUID_CHARACTER_UART_READ_WRITE,
                BleConfig.UUID_SERVICE_UART,
                bleDevice,
                {
                    if (isPowerMeter()) {
                        handleP6Report(it)
                    } else if (isM5M7Type()) {
                        handleM5Report(it)
                    }
                },
                {
                    LogHelper.logd(TAG, "registerReport notify success")
                    if (cont.isActive) {
                        cont.resume(Unit)
                    }
                },
                {
                    if (cont.isActive) {
                        cont.resume(Unit)
                    }
                }
            )
        }
    }

    /**
     * Registers the notifications the transfer needs, then calls consumer. If the needed handles
     * are already held, consumer runs at once.
     */
    private fun registerNotify(bleDevice: BleDevice, consumer: Consumer<String>) {
        if (isP6Standard()) {
            // already registered standard notify
            if (mUartNotify != null) {
                LogHelper.logd(TAG, "GlobalViewModel stop watch notify has registered: ${bleDevice.mac}")
                consumer.accept("")
                return
            }
        } else {
            if (mReadWriteNotify != null && mUartNotify != null) {
                LogHelper.logd(TAG, "GlobalViewModel stop watch notify has registered: ${bleDevice.mac}")
                consumer.accept("")
                return
            }
        }
        LogHelper.logd(TAG, "GlobalViewModel register stop watch notify: ${bleDevice.mac}")
        mUartNotify = repo.registerNotify(
            BleConfig.UUID_CHARACTER_UART_NOTIFY,
            BleConfig.UUID_SERVICE_UART,
            bleDevice,
            {
                // AA BB / BB AA frames are ignored while the transfer is in its init state
                if (it.size >= 2 && ((toHexString(it[0]).uppercase() == "AA"
                            && toHexString(it[1]).uppercase() == "BB"
                            && currentTransferState == FileReceiveState.STATE_INIT)
                    || (toHexString(it[0]).uppercase() == "BB"
                            && toHexString(it[1]).uppercase() == "AA"
                            && currentTransferState == FileReceiveState.STATE_INIT))) {
                    return@registerNotify
                }
                // Frames that pass the P6 validity check go to handleP6Message; everything else
                // feeds the transfer state machine.
                if (P6Helper.getP6DataValid(it)) {
                    handleP6Message(it)
                } else {
                    LogHelper.logd(TAG, "notify data = ${ByteUtil.byteArrayToString(it)}")
                    onReceivedData(it)
                }
            },
            {
                // Non-P6 devices register the read/write characteristic only after the UART notify
                // succeeds, and consumer waits for that second registration.
                if (isP6Standard()) {
                    LogHelper.logd(TAG, "GlobalViewModel register stop watch notify success: ${bleDevice.mac}")
                    consumer.accept("")
                } else {
                    mReadWriteNotify = repo.registerNotify(
                        BleConfig.UUID_CHARACTER_UART_READ_WRITE,
                        BleConfig.UUID_SERVICE_UART,
                        bleDevice,
                        {
                            if (it.size >= 2 && ((toHexString(it[0]).uppercase() == "AA"
                                        && toHexString(it[1]).uppercase() == "BB"
                                        && currentTransferState == FileReceiveState.STATE_INIT)
                                || (toHexString(it[0]).uppercase() == "BB"
                                        && toHexString(it[1]).uppercase() == "AA"
                                        && currentTransferState == FileReceiveState.STATE_INIT))) {
                                return@registerNotify
                            }
                            LogHelper.logd(
                                TAG,
                                "read write data = ${ByteUtil.byteArrayToString(it)}"
                            )
                            onReceivedData(it)
                        },
                        {
                            LogHelper.logd(TAG, "GlobalViewModel register stop watch notify success: ${bleDevice.mac}")
                            consumer.accept("")
                        }
                    )
                }
            })
    }

    /**
     * The frame is the command byte, the payload (or one 0 byte when it is empty) and an XOR
     * checksum. Command 255 with no payload gives FF 00 FF; command 5 with ab gives 05 61 62 06.
     * P6-standard devices are written on the write characteristic, others on read/write. A failed
     * write is tried once more.
     */
    private fun sendCommand(command: Int, settingString: String, bleDevice: BleDevice) {
        val length = if (settingString.isEmpty()) 1 else settingString.toByteArray().size
        val packet = ByteArray(length + 2)
        packet[0] = command.toByte()
        if (settingString.isEmpty()) {
            packet[1] = 0
        } else {
            settingString.toByteArray().forEachIndexed { index, byte ->
                packet[index + 1] = byte
            }
        }
        // the last byte is the XOR checksum of the command byte and the payload
        var start = packet[0]
        for (i in 1..length) {
            start = start xor packet[i]
        }
        packet[length + 1] = start
        if (isP6Standard()) {
            repo.writeCharacterData(
                BleConfig.UUID_CHARACTER_UART_WRITE,
                BleConfig.UUID_SERVICE_UART,
                bleDevice,
                packet,
                onError = {
                    repo.writeCharacterData(
                        BleConfig.UUID_CHARACTER_UART_WRITE,
                        BleConfig.UUID_SERVICE_UART,
                        bleDevice,
                        packet
                    )
                })
        } else {
            repo.writeCharacterData(
                BleConfig.UUID_CHARACTER_UART_READ_WRITE,
                BleConfig.UUID_SERVICE_UART,
                bleDevice,
                packet,
                onError = {
                    repo.writeCharacterData(
                        BleConfig.UUID_CHARACTER_UART_READ_WRITE,
                        BleConfig.UUID_SERVICE_UART,
                        bleDevice,
                        packet
                    )
                })
        }
    }

    /**
     * Writes the one-byte ACK. A failed write is retried once, and consumer is passed to both
     * attempts.
     */
    private fun sendACK(
        bleDevice: BleDevice,
        consumer: Consumer<String>? = null,
        charUUID: String = BleConfig.UUID_CHARACTER_UART_WRITE,
        service: String = BleConfig.UUID_SERVICE_UART
    ) {
        val ackValue = byteArrayOf(BleConfig.OP_CODE_ACK.toByte())
        repo.writeCharacterData(
            charUUID,
            service,
            bleDevice,
            ackValue,
            consumer,
            onError = {
                repo.writeCharacterData(
                    charUUID,
                    service,
                    bleDevice,
                    ackValue,
                    consumer
                )
            })
    }

    /**
     * Same pattern for NAK: one retry on error, with consumer passed to both attempts.
     */
    private fun sendNAK(bleDevice: BleDevice, consumer: Consumer<String>? = null) {
        val nakValue = byteArrayOf(BleConfig.OP_CODE_NAK.toByte())
        repo.writeCharacterData(
            BleConfig.UUID_CHARACTER_UART_WRITE,
            BleConfig.UUID_SERVICE_UART,
            bleDevice,
            nakValue,
            consumer,
            onError = {
                repo.writeCharacterData(
                    BleConfig.UUID_CHARACTER_UART_WRITE,
                    BleConfig.UUID_SERVICE_UART,
                    bleDevice,
                    nakValue,
                    consumer
                )
            })
    }

    /**
     * Asks for the block with sequence seq again and arms MSG_NAK_SEQ for three base timeouts,
     * replacing any earlier one. This write has no retry.
     */
    private fun sendNAKWithSeqWithTimeOut(bleDevice: BleDevice, seq: Int) {
        // NAK followed by the sequence number as 3 little-endian bytes
        val seqInBytes = ByteUtil.intToUnsignedLittleEndian3Bytes(seq)
        val nakValue = byteArrayOf(BleConfig.OP_CODE_NAK.toByte(), seqInBytes[0], seqInBytes[1], seqInBytes[2])
        repo.writeCharacterData(
            BleConfig.UUID_CHARACTER_UART_WRITE,
            BleConfig.UUID_SERVICE_UART,
            bleDevice,
            nakValue
        )
        mainHandler.removeMessages(MSG_NAK_SEQ)
        mainHandler.sendEmptyMessageDelayed(MSG_NAK_SEQ, BASE_OPT_TIME_OUT * 3)
    }

    /**
     * Resumes a paused sync once no sync is running. The flag is cleared first so this happens
     * only once.
     */
    private fun resumeSyncFitFilesIfIdle() {
        if (prevSyncingStatus && !isSyncingFit()){
            prevSyncingStatus = false
            mStopWatchDevice.value?.device?.let {
                LogHelper.logd(it.className(),"******** settings update success, resume auto sync ********")
                fetchFitRecordsFromDevice(it)
            }
        }
    }

    private fun runFitSyncCallback(callback: () -> Unit, error: String) {
        callback()
    }

    private fun saveGNSSInfoSuccess(consumer: Consumer<Any?>, it: BaseResponse<Any?>) {
        consumer.accept(it.data)
    }

    private fun saveGNSSInfoFailure(consumer: Consumer<String>, it: CustomException) {
        LogHelper.loge(TAG, "saveGNSSInfo fail ${it.errorMessage}")
        consumer.accept(it.errorMessage)
    }

    private fun syncFitFilesError(it: String) {
        LogHelper.logd(TAG, "syncFitFiles, get sync record state from server fail")
    }

    /**
     * Called with the server states loaded. With isSyncing and a record, only that record is
     * queued, as a manual sync, unless the server lists it as SYNCED. Otherwise every record still
     * NOT_SYNCED is queued. Records in any other state, or with none, are left out.
     */
    private fun syncFitFilesResult(
        isSyncing: Boolean,
        firstRecord: FITRecord?,
        fitRecordList: List<FITRecord>,
        action: String
    ) {
        if (isSyncing && firstRecord != null) {
            // only the given record is synced, unless it has been synced already
            fitRecordList.forEach {
                if (it.name == firstRecord.name && it.state == SyncState.SYNCED) {
                    return
                }
            }
            val fitRecords = arrayListOf(firstRecord)
            syncFitFilesInternal(fitRecords, true)
        } else {
            val notSynced = arrayListOf<FITRecord>()
            fitRecordList.forEach { fitRecord ->
                if (fitRecord.state == SyncState.NOT_SYNCED) {
                    if (fitRecord.state != SyncState.DELETED) {
                        notSynced.add(fitRecord)
                    }
                }
            }
            syncFitFilesInternal(notSynced, isSyncing)
        }
    }

    /**
     * Names exactly 18 characters long come first, in descending string order. All others follow
     * in their original order.
     */
    private fun sortFitRecordList(fitRecordList: List<FITRecord>): List<FITRecord> {
        val newRecordList = arrayListOf<FITRecord>()
        val oldRecordList = arrayListOf<FITRecord>()
        for (file in fitRecordList) {
            if (file.name.length != 18) {
                oldRecordList.add(file)
            } else {
                newRecordList.add(file)
            }
        }
        val sortedList = arrayListOf<FITRecord>()
        sortedList.addAll(newRecordList.sortedByDescending { it.name })
        sortedList.addAll(oldRecordList)
        return sortedList
    }

    /**
     * Writes the trigger text as bytes; here C asks for the size header and for the data. A failed
     * write is retried once.
     */
    private fun sendTransferDataTrigger(
        triggerString: String, bleDevice: BleDevice, consumer: Consumer<String>? = null
    ) {
        val triggerBytes = triggerString.toByteArray()
        repo.writeCharacterData(
            BleConfig.UUID_CHARACTER_UART_WRITE,
            BleConfig.UUID_SERVICE_UART,
            bleDevice,
            triggerBytes,
            consumer,
            onError = {
                repo.writeCharacterData(
                    BleConfig.UUID_CHARACTER_UART_WRITE,
                    BleConfig.UUID_SERVICE_UART,
                    bleDevice,
                    triggerBytes,
                    consumer
                )
            })
    }

    /**
     * 同步码表文件
     */
    private fun syncFitFilesInternal(records: List<FITRecord>, isManualSync: Boolean) {
        // An automatic sync stops here when auto sync is off, which always holds for power meters.
        // The list is still posted so the screen shows the loaded states.
        if (!isManualSync && !isAutoSyncEnable()) {
            LogHelper.loge(TAG, "syncFitFiles, auto sync not enable")
            fitRecords.postValue(fitRecords.value)
            return
        }
        // An automatic sync replaces the queue; a manual one adds to it.
        if (!isManualSync) {
            LogHelper.loge(TAG, "syncFitFiles, clear download queue")
            mDownLoadQueue.clear()
        }
        records.forEach {
            if (it.manualSync) {
                it.state = SyncState.MANUAL_PENDING_SYNC
            } else {
                it.state = SyncState.PENDING_SYNC
            }
            val queue = mDownLoadQueue.firstOrNull { item -> item.name == it.name }
            if (queue == null) {
                mDownLoadQueue.add(it)
            }
        }
        fitRecords.postValue(fitRecords.value)
        // A manual addition during a running transfer only waits in the queue; the running
        // transfer takes it from there when it finishes.
        if (isManualSync && currentTransferFileName != "") {
            LogHelper.logd(TAG, "syncFitFiles, manual append record, sync is ongoing")
            return
        }
        if (mDownLoadQueue.isEmpty()) {
            LogHelper.logd(TAG, "syncFitFiles, all files has been synced")
            return
        }
        LogHelper.loge(TAG, "syncFitFiles, list file: ")
        mDownLoadQueue.forEach {
            LogHelper.loge(TAG, "   ${it.name}")
        }
        if (mDownLoadQueue.isNotEmpty()) {
            syncFitRecord(mDownLoadQueue.removeAt(0))
        }
    }

    /**
     * Starts one file download. It needs a connected bike computer and either auto sync or a
     * manual request; without auto sync the rest of the queue is dropped. Counters, retries and
     * flags are reset, the status command opens STEP0, and the file is recreated empty because the
     * save thread appends.
     */
    private fun syncFitRecord(fitRecord: FITRecord) {
        if (!stopWatchConnected()) {
            LogHelper.loge(TAG, "syncFitRecord, device disconnected")
            return
        }
        if (!isAutoSyncEnable() && !fitRecord.manualSync) {
            LogHelper.loge(TAG, "syncFitRecord, auto sync not enable and clear download queue")
            mDownLoadQueue.clear()
            syncingFit.postValue(SyncState.NOT_SYNCED)
            return
        }
        val filePath = File(File(BleConfig.BASE_DIR_PATH), "fits/")
        val targetFile = File(filePath, fitRecord.name)
        // A name that resolves outside fits/, such as ../x.fit, is marked SYNC_FAIL and not
        // requested.
        if (!isInsideDir(filePath, targetFile)) {
            LogHelper.loge(TAG, "syncFitRecord, invalid fit file name: ${fitRecord.name}")
            fitRecord.state = SyncState.SYNC_FAIL
            fitRecords.postValue(fitRecords.value)
            return
        }
        LogHelper.logd(TAG, "begin to download fit file: ${fitRecord.name}")
        syncingFit.postValue(SyncState.SYNCING)
        if (!saveFileThreadStarted) {
            saveFileThreadStarted = true
            LogHelper.logd(TAG, "start file save thread")
            saveFileThread = HandlerThread("saveFileThread")
            saveFileThread!!.start()
            initHandler()
        }
        val device = mStopWatchDevice.value!!.device!!
        fitRecord.state = SyncState.SYNCING
        fitRecord.manualSync = false
        fitRecord.badFit = false

        retryCount = DEFAULT_RETRY_COUNT

        dataPacketCounter = 0

        receivedByteCount = 0
        totalByteCount = 0
        receivedPacketCount = 0
        receivedFileSizeByteCount = 0

        currentTransferDevice = device
        currentTransferFitRecord = fitRecord
        currentTransferFileName = fitRecord.name
        currentTransferState = FileReceiveState.STEP0_GET_DEVICE_STATUS

        sendCommand(255, "", device)
        if (!filePath.exists()) {
            filePath.mkdirs()
        }
        receivedFile = targetFile
        if (receivedFile!!.exists()) {
            receivedFile!!.delete()
        }
        receivedFile?.createNewFile()

        mainHandler.removeCallbacks(downloadFitErrorTimer)
        mainHandler.postDelayed(downloadFitErrorTimer, BASE_OPT_TIME_OUT * 3)
    }

    /**
     * Compares canonical paths with a trailing separator, so dir/fitsx does not count as inside
     * dir/fits, and the directory itself is not inside.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val base = dir.canonicalFile.path
        val target = file.canonicalFile.path
        return target.startsWith(base + File.separator)
    }

    /**
     * 上传码表异常FIT文件
     */
    private fun uploadErrorFitFile(device: String, fileName: String, callback: Consumer<Record>) {
        val file = File(fileName)
        var matchedName = file.name
        // Goes through syncErrorFitFile. On success the record shows 100 percent but stays
        // SYNC_FAIL, and callback gets the returned record. On failure the record is marked
        // SYNC_FAIL, the list reposted and a toast shown.
        deviceRepo.syncErrorFitFile(device, fileName, {
            if (it.data != null) {
                fitRecords.value?.forEach {
                    if (it.name == matchedName) {
                        it.uploadProgress = 100
                        it.state = SyncState.SYNC_FAIL
                        syncFitProgress.postValue(SyncFitFileProgress(100, matchedName))
                        LogHelper.logd(TAG, "upload bad fit success , record name = ${it.name}, state = ${it.state}, fileName = $matchedName")
                    }
                }
                callback.accept(it.data)
            }
        }, { error ->
            fitRecords.value?.forEach {
                if (it.name == matchedName) {
                    it.state = SyncState.SYNC_FAIL
                    LogHelper.logd(TAG, "upload bad fit fail , record name = ${it.name}, msg = ${error.errorMessage}")
                }
            }
            fitRecords.postValue(fitRecords.value)
            mainHandler.post {
                ToastUtil.showShort(ResUtil.getString(R.string.global_viewmodel_save_bad_fit_server_fail))
            }
        }, {
            val progress = 75 + 25.0.roundToInt()
            fitRecords.value?.forEach {
                if (it.name == matchedName && it.state == SyncState.SYNCING) {
                    if (it.uploadProgress < 100) {
                        it.uploadProgress = progress
                        LogHelper.logd(TAG, "upload bad fit progress = $progress, fileName = $matchedName")
                        syncFitProgress.postValue(SyncFitFileProgress(progress, matchedName))
                    }
                }
            }
        })
    }

    /**
     * 上传码表FIT正常文件
     */
    private fun uploadRecordFile(device: String, fileName: String, callback: Consumer<Record>) {
        val file = File(fileName)
        var matchedName = file.name
        // The first argument is 2 for power meters and 1 for other devices. On success the record
        // becomes SYNCED at 100 percent, the local file is deleted, an UploadFitEvent is posted
        // and true is emitted. On failure false is emitted and the record becomes SYNC_FAIL.
        deviceRepo.syncRecordFile(
            if (isPowerMeter()) {
                2
            } else {
                1
            },
            null,
            device,
            mStopWatchDevice.value?.deviceType?.deviceTypeName,
            fileName, {
                if (it.data != null) {
                    fitRecords.value?.forEach {
                        if (it.name == matchedName) {
                            it.uploadProgress = 100
                            it.state = SyncState.SYNCED
                            syncFitProgress.postValue(SyncFitFileProgress(100, matchedName))
                            LogHelper.logd(
                                TAG,
                                "upload normal fit success , record name = ${it.name}, state = ${it.state}, fileName = $matchedName"
                            )
                            if (file.exists()) {
                                val isDelSucceed = file.delete()
                                LogHelper.logd(
                                    TAG,
                                    "upload normal fit success, delete local fit file: $matchedName isDelSucceed:$isDelSucceed"
                                )
                            }
                            // 从文件名解析年份和月份并发送上传事件
                            if (it.name.length > 6) {
                                // The first four characters are read as the year and the next two
                                // as the month. A name that is not numeric there only logs the
                                // exception.
                                try {
                                    val year = it.name.substring(0, 4).toInt()
                                    val month = it.name.substring(4, 6).toInt()
                                    post(UploadFitEvent(year, month))
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                    fitRecords.postValue(fitRecords.value)
                    _uploadErrorEventFlow.tryEmit(true)
                    callback.accept(it.data)
                }
            }, { error ->
                _uploadErrorEventFlow.tryEmit(false)
                fitRecords.value?.forEach {
                    if (it.name == matchedName) {
                        it.state = SyncState.SYNC_FAIL
                        LogHelper.logd(TAG, "upload normal fit fail , record name = ${it.name}, msg = ${error.errorMessage}")
                    }
                }
                fitRecords.postValue(fitRecords.value)
                // Error code 1006004 shows the parse-fail text, an empty message shows the unknown
                // text, and anything else shows the generic server failure text.
                val message = if (error.errorCode == "1006004") {
                    ResUtil.getString(R.string.fit_parse_fail)
                } else if (error.errorMessage.isEmpty()) {
                    ResUtil.getString(R.string.code_unknown)
                } else {
                    ResUtil.getString(R.string.global_viewmodel_save_fit_server_fail)
                }

                mainHandler.post {
                    ToastUtil.showShort(message)
                }
            }, {
            // Upload progress fills the last quarter of the bar: an upload value of 40 gives 75 +
            // 10 = 85. Only records still SYNCING and below 100 are updated.
            val progress = 75 + (it * 0.25).roundToInt()
            fitRecords.value?.forEach {
                if (it.name == matchedName && it.state == SyncState.SYNCING) {
                    if (it.uploadProgress < 100) {
                        it.uploadProgress = progress
                        LogHelper.logd(TAG, "upload progress = $progress, fileName = $matchedName")
                        syncFitProgress.postValue(SyncFitFileProgress(progress, matchedName))
                    }
                }
            }
        })
    }

    /**
     * Queues one record at the user's request, unless it is the file in transfer or is already
     * queued. If any record already has a state, the record is queued directly. Otherwise the
     * server states are loaded for the whole list first, and this record is synced unless the
     * server reports it SYNCED. With no loaded list nothing happens.
     */
    fun appendFitRecord(fitRecord: FITRecord) {
        LogHelper.logd(TAG, "appendFitRecord by manual: ${fitRecord.name}")
        if (currentTransferFileName == fitRecord.name) {
            LogHelper.logd(TAG, "appendFitRecord by manual, this record is syncing now")
            return
        }
        val queued = mDownLoadQueue.firstOrNull { it.name == fitRecord.name }
        if (queued != null) {
            LogHelper.logd(TAG, "appendFitRecord by manual, record has also in download queue")
            return
        }
        fitRecords.value?.let { records ->
            // 是否已有记录带有同步状态
            var hasState = false
            records.forEach {
                if (it.state != null) {
                    hasState = true
                }
            }
            fitRecord.manualSync = true
            if (hasState) {
                syncFitFiles(arrayListOf(fitRecord), false, true)
            } else {
                syncFitFiles(records, true, true, fitRecord)
            }
        }
    }

    val course: CourseModel?
        get() = mCourseModel.value

    /**
     * Only updates the published state; no link is closed here.
     */
    fun closeBluetooth() {
        _bikeComputerState.value = false
    }

    /**
     * disconnect device
     *
     * @param device [device]
     */
    fun disconnectDevice(device: Device) {
        reconnectCount = 0
        device.device?.let {
            repo.disconnectDevice(it)
        }
    }

    /**
     * disconnect all device
     */
    fun disconnectAllDevice() {
        // Only devices whose status is CONNECTED are closed, and each is then posted as
        // DISCONNECTED.
        repo.stopSearch()
        reconnectCount = 0
        mStopWatchDevice.value?.let {
            if (it.status == ConnectState.CONNECTED) {
                it.device?.let { bleDevice ->
                    repo.disconnectDevice(bleDevice)
                }
                updateDeviceConnectStatus(it, ConnectState.DISCONNECTED)
            }
        }

        mHeartRateDevice.value?.let {
            if (it.status == ConnectState.CONNECTED) {
                it.device?.let { bleDevice ->
                    repo.disconnectDevice(bleDevice)
                }
                updateDeviceConnectStatus(it, ConnectState.DISCONNECTED)
            }
        }

        mRideStationDevice.value?.let {
            if (it.status == ConnectState.CONNECTED) {
                it.device?.let { bleDevice ->
                    repo.disconnectDevice(bleDevice)
                }
                updateDeviceConnectStatus(it, ConnectState.DISCONNECTED)
            }
        }
    }

    /**
     * With Bluetooth off, it asks the adapter to turn on and tries again after 2 seconds. If
     * Bluetooth is still off then, connectDeviceWrapper returns without a status change.
     */
    fun connectDevice(device: Device, isAutoConnect: Boolean, isUserAction: Boolean = false) {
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
        // Sends the clear request as a P6 frame and waits for the device's storage reply, which
        // parseExtraInfo completes; the helper's timeout bounds the wait. The result is true only
        // if the device then reports zero files.
        val opResult = runCatchingWithTimeout {
            val sendData = P6Helper.buildSendData(17, byteArrayOf(0x01))
            // The deferred is created before the write so that a fast reply always finds something
            // to complete.
            readExtraInfoDeferred = CompletableDeferred()
            repo.writeCharacterData(
                BleConfig.UUID_CHARACTER_UART_WRITE,
                BleConfig.UUID_SERVICE_UART,
                device,
                sendData
            )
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
        // Stops any list or file transfer. It sends stop while connected, resets the transfer
        // fields, empties the queue, quits the save thread and cancels the timeout. With
        // isUnregisterNotify the notification handles are released and nulled, so the next
        // registerNotify registers afresh; clearFitList also empties the shown list.
        LogHelper.logd(TAG, "exitFitSync.")
        val currentTransferDevice = mStopWatchDevice.value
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
        downLoadFitFail.postValue(DownLoadFitFileResult("", "", false))
        mDownLoadQueue.clear(); //clear current download queue
        getSyncStatus = false
        currentTransferState = FileReceiveState.STATE_INIT
        dataPacketCounter = 0

        /**
         * save file thread
         */

        if (saveFileThreadStarted && saveFileThread != null && saveFileThread!!.isAlive) {
            // quitSafely lets messages already due finish first, and nulling the handler turns
            // later ?.sendMessage calls into no-ops.
            LogHelper.logd(TAG, "exitFitSync： exit save file thread")
            saveFileThread?.quitSafely()
            saveFileHandler = null
            saveFileThreadStarted = false
            saveFileThread = null
        }

        if (isUnregisterNotify) {
            mStopWatchDevice.value?.let {
                it.device?.let{ bleDevice ->
                    if (mReadWriteNotify != null) {
                        LogHelper.logd(TAG, "GlobalViewModel unregister readWriteNotify")
                        repo.unregisterNotify(
                            BleConfig.UUID_CHARACTER_UART_READ_WRITE,
                            bleDevice,
                            mReadWriteNotify!!
                        )

                    }

                    if (mUartNotify != null) {
                        LogHelper.logd(TAG, "GlobalViewModel unregister xingzheNotify")
                        repo.unregisterNotify(
                            BleConfig.UUID_CHARACTER_UART_NOTIFY,
                            bleDevice,
                            mUartNotify!!
                        )
                    }
                }
            }
            mUartNotify = null
            mReadWriteNotify = null
        }
        mainHandler.removeCallbacks(downloadFitErrorTimer)

    }

    /**
     * The bike computer's BleDevice, or null unless its status is CONNECTED.
     */
    val connectedBikeComputer: BleDevice?
        get() {
            if (stopWatchConnected()) {
                return mStopWatchDevice.value?.device
            } else {
                return null;
            }
        }

    /**
     * clear fitRecords
     */
    fun clearFitRecords() {
        // Empties the current list in place, which also empties it for anyone holding the same
        // list, then posts null.
        fitRecords.value?.let { fitRecords ->
            fitRecords.clear()
        }
        fitRecords.postValue(null)
    }

    /**
     * Removes the saved bike computer. The deleted flag is set before disconnecting, so the
     * disconnect and connect-fail callbacks do not post it again. The page value 2 is posted for
     * observers.
     */
    fun deleteStopWatchDevice() {
        LogHelper.logd(TAG, "deleteStopWatchDevice----------")

        repo.stopSearch()
        hasDeleteStopWatchDevice = true
        PreferenceUtil.remove(ContextProvider.applicationContext, Constant.CONNECTED_DEVICE)
        mStopWatchDevice.value?.let {
            disconnectDevice(it)
        }
        mStopWatchDevice.postValue(null)

        switchDeviceDetailPage.postValue(2)
    }

    fun getGNSSInfo(succeed: Consumer<GetGNSSInfoResp>, fail: Consumer<String>) {
        deviceRepo.getGNSSInfo(
            null,
            getEphemerisType(),
            getStopWatchDeviceName(),
            { response -> onGetGNSSInfoSucceed(response, succeed) },
            { error -> onGetGNSSInfoFail(error, fail) }
        )
    }

    /**
     * Starts a sync by downloading the device's file list. While a device settings screen is on
     * top, it only sets prevSyncingStatus for a later resume; while a sync runs, it does nothing.
     * The list file name is set before registration so isSyncingFit is already true, and
     * prepareFitTransfer runs once the notifications are ready.
     */
    fun fetchFitRecordsFromDevice(device: BleDevice) {
        if (ActivityStackManager.getInstance()
                .topActivity != null && ((ActivityStackManager.getInstance()
                .topActivity is AntDeviceListActivity || ActivityStackManager.getInstance()
                .topActivity is DeviceSettingActivity))
        ) {
            LogHelper.logd(
                TAG,
                "User has paged in AntDeviceListActivity or DeviceSettingActivity, pause sync fit file"
            )
            prevSyncingStatus = true
            return
        }



        if (isSyncingFit()) {
            LogHelper.logd(TAG, "fetchFitRecordsFromDevice, syncing, fileName = ${currentTransferFileName}")
            return
        }

        currentTransferFileName = FIT_LIST_FILE_NAME
        registerNotify(device) { fileName ->
            prepareFitTransfer(device, fileName)
        }
    }

    /**
     * Download a file and send it to the stopwatch device
     */
    fun downloadAndSend(url: String, listener: DownloadAndSendListener): Job {
        // Downloads the file, then sends it to the bike computer. Progress is 10 after the
        // download, then 10 plus 89 percent of the send progress (a finished send shows 99), then
        // 100 on completion. A failed download reports DownloadFailed; a missing device or send
        // error reports SendFailed. The returned Job cancels the whole run.
        return viewModelScope.launch {
            // 1. Download file asynchronously
            val filePath = try {
                downloadFile(url)
            } catch (e: Exception) {
                LogHelper.loge(TAG, "downloadAndSend download failed ${e.message}")
                listener.onFailed(DownloadAndSendListener.DownloadFailed)
                return@launch
            }
            if (filePath.isEmpty()) {
                listener.onFailed(DownloadAndSendListener.DownloadFailed)
                return@launch
            }

            //2. Send to device
            listener.onProgressUpdate(10)
            try {
                val targetDevice = this@GlobalViewModel.mStopWatchDevice.value?.device
                    ?: throw RuntimeException("device is null");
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

    /**
     * While a sync runs, action waits until the stop command write reports back and the sync has
     * been reset.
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

    fun getStopWatchDeviceName(): String {
        return mStopWatchDevice.value?.deviceName ?: ""
    }

    fun heartRateConnected(): Boolean {
        return if (mHeartRateDevice.value?.status == ConnectState.CONNECTED) {
            true
        } else {
            false
        }
    }

    /**
     * Adds the record unless one with the same name is already queued; it does not start a
     * download.
     */
    fun insertRecordToDownLoadQueue(record: FITRecord) {
        val row = mDownLoadQueue.firstOrNull { it.name == record.name }
        row?:run {
            LogHelper.logd(TAG, "insert fit record to download queue directly, name = ${record.name}")
            mDownLoadQueue.add(record)
        }
    }

    /**
     * Power meters never sync automatically; other devices follow the global setting.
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
            if (it.status == ConnectState.CONNECTED && it.deviceName.contains("DC1")) {
                true
            } else false
        } ?: false
    }

    fun isSupportANTListAndSetting(): Boolean {
        return this.isM3OrM1PROType()
    }

    /**
     * M2 and M1/ROCK_M1 support ephemeris only for the given hardware version string. M3, M1PRO,
     * M5 and M7 always support it. Other types, or no device, never do.
     */
    fun isSupportEphemeris(hardwareVersionStr: String?): Boolean {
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
     * A sync counts as running while the list is fetched, while server states load, or while
     * syncingFit is SYNCING. syncingFit is set with postValue, so it can lag behind the call that
     * started the sync.
     */
    fun isSyncingFit(): Boolean {
        return currentTransferFileName == FIT_LIST_FILE_NAME || getSyncStatus || syncingFit.value == SyncState.SYNCING
    }

    /**
     * Clears user data, then starts the splash screen in a new task that replaces the existing
     * one.
     */
    fun logout() {
        clearUserInfo()
        val ctx = ContextProvider.applicationContext
        val intent = Intent(ctx, SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        ctx.startActivity(intent)
    }

    fun openBluetooth() {
        repo.openBluetooth()
    }

    /**
     * Acts only while a sync runs. It records the pause for resumeSyncFitFiles and sends stop;
     * after the write reports back, the sync is reset and cb is called.
     */
    fun pauseSyncFitFiles(cb: Consumer<String>?) {
        LogHelper.logi(TAG, "-----------------------pauseSyncFitFiles, isSyncingFit = ${isSyncingFit()}")
        if (isSyncingFit()) {
            prevSyncingStatus = true
            mStopWatchDevice.value?.device?.let { device ->
                sendStopCmd(device) { cmd ->
                    pauseSyncFitFilesCallback(this, cb, cmd)
                }
            }
        }
    }

    /**
     * Connects directly: no CONNECTING post and no search, and the deleted flag is not cleared.
     */
    fun reConnectDevice(device: Device) {
        LogHelper.logd(TAG, "---------------reConnectDevice ${device.deviceName}")
        connectDeviceInternal(device, false)
    }

    /**
     * Reads the battery characteristic; null on failure.
     */
    suspend fun readBattery(
        device: BleDevice,
    ) = suspendCancellableCoroutine<Int?> { continuation ->
        repo.readCharacterData(
            BleConfig.UUID_CHARACTER_DEVICE_BATTERY_LEVEL,
            BleConfig.UUID_SERVICE_DEVICE_BATTERY,
            device,
            Consumer { battery ->
                continuation.resume(battery)
            },
            Consumer {
                continuation.resume(null)
            })
    }

    /**
     * Does nothing unless the bike computer is connected; errors are logged, not thrown.
     */
    suspend fun registerReport() {
        val bleDevice = connectedBikeComputer ?: return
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
     * Waits 500 ms, then fetches the list again if a sync had been paused. Nothing happens if the
     * bike computer is not connected.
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
                mStopWatchDevice.value?.device?.let { fetchFitRecordsFromDevice(it) }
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

    /**
     * The write's error callback is empty, so a failed stop is not retried.
     */
    fun sendStopCmd(device: BleDevice, cb: Consumer<String>? = null) {
        // 0x1F: stop command
        val byteMessage = byteArrayOf(0x1f)
        repo.writeCharacterData(BleConfig.UUID_CHARACTER_UART_WRITE, BleConfig.UUID_SERVICE_UART, device, byteMessage, cb, Consumer {
        })
    }

    fun setChargeState(state: Int) {
        this._chargeStatue.value = state
    }

    fun setCurrentCourse(courseModel: CourseModel) {
        this.mCourseModel.value = courseModel
    }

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
     * Entry point for a list of records. With loadRecord the server states are fetched first, and
     * syncFitFilesResult decides what to queue. Without it the records are queued at once, with
     * resumeSync marking the sync as manual. A disconnected device or an empty list does nothing.
     */
    fun syncFitFiles(fitList: List<FITRecord>?, loadRecord: Boolean = true, resumeSync: Boolean = false, fitRecord: FITRecord? = null) {
        if (!stopWatchConnected()) {
            LogHelper.loge(TAG, "syncFitFiles, device disconnected")
            return
        }
        if (fitList.isNullOrEmpty()) {
            LogHelper.loge(TAG, "syncFitFiles, fit list is empty")
            return
        }
        if (loadRecord) {
            getSyncRecordList(fitList, mStopWatchDevice.value!!.deviceName, fitList.map { fitRecord -> fitRecord.name }, Consumer {
                syncFitFilesResult(resumeSync, fitRecord, fitList, it)
            }, Consumer {
                syncFitFilesError(it)
            })
        } else {
            syncFitFilesInternal(fitList, resumeSync)
        }
    }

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
        repo.writeCharacterData(BleConfig.UUID_CHARACTER_UART_WRITE, BleConfig.UUID_SERVICE_UART, bleDevice, bytes, Consumer {
        })
    }

    /**
     * Stores status on device and posts the device to the LiveData for its group. Bike computers
     * are skipped once deleted and also update bikeComputerState at once. The other groups are
     * heart-rate sensors and ride stations. Any other type changes only the device object.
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

    /** Told when the sync has stopped for a caller that needs the device (or why it cannot have it). */
    interface RequireDeviceCallback {
        fun onDeviceSyncFitFinished()
        fun onConnectionFail()
        fun onDisconnect()
    }

    /** Pauses the sync; [cb] hears when the device is free. */
    fun pauseSyncFitFiles(cb: RequireDeviceCallback) = pauseSyncFitFiles(Consumer<String> { cb.onDeviceSyncFitFinished() })

    /**
     * Progress values run from 0 to 100; downloadAndSend reports DownloadFailed or SendFailed.
     */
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

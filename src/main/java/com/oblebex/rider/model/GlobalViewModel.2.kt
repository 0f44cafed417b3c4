package com.oblebex.rider.model

import android.os.Handler
import android.os.HandlerThread
import androidx.core.util.Consumer
import androidx.lifecycle.MutableLiveData
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.base.BaseViewModel
import com.oblebex.rider.base.livedata.UnPeekLiveData
import com.oblebex.rider.entity.ConnectState
import com.oblebex.rider.entity.Device
import com.oblebex.rider.entity.FITRecord
import com.oblebex.rider.entity.FitSyncRecord
import com.oblebex.rider.entity.SyncState
import com.oblebex.rider.extensions.ResUtil
import com.oblebex.rider.extensions.className
import com.oblebex.rider.extensions.safeToInt
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.model.devices.DownLoadFitFileResult
import com.oblebex.rider.model.devices.FIT_LIST_FILE_NAME
import com.oblebex.rider.model.devices.FileReceiveState
import com.oblebex.rider.repo.BLERepo
import com.oblebex.rider.repo.BleConfig
import com.oblebex.rider.repo.DeviceRepo
import com.oblebex.rider.repo.network.BaseResponse
import com.oblebex.rider.repo.network.CustomException
import com.oblebex.rider.repo.network.api.entity.GetGNSSInfoResp
import com.oblebex.rider.utils.BleUtil
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.ToastUtil
import java.io.File

@Suppress("RemoveRedundantQualifierName")
class GlobalViewModel : BaseViewModel() {

    //主线程Handler
    private lateinit var mainHandler: Handler

    //用于设备连接
    private val repo by lazy { BLERepo() }

    val TAG = className(this)

    private var hasDeleteStopWatchDevice = false

    private val RECONNECT_COUNT: Int
    private var reconnectCount = 0

    //马表设备
    private lateinit var mStopWatchDevice: UnPeekLiveData<Device>


    //FIT记录下载相关

    //fit文件列表
    private lateinit var fitRecords: UnPeekLiveData<ArrayList<FITRecord>>

    //正在获取同步状态？
    private var getSyncStatus = false

    //fit文件下载失败结果
    private lateinit var downLoadFitFail: UnPeekLiveData<DownLoadFitFileResult>

    //fit同步状态
    private lateinit var syncingFit: MutableLiveData<SyncState>

    //当前传输的文件名
    private lateinit var currentTransferFileName: String

    //正在等待下载的fit文件队列
    private lateinit var mDownLoadQueue: ArrayList<FITRecord>

    //正在下载的文件状态
    private lateinit var currentTransferState: FileReceiveState

    private var prevSyncingStatus = false

    //当前正在传输的设备
    private var currentTransferDevice: BleDevice? = null

    //当前正在传输的fit文件信息
    private var currentTransferFitRecord: FITRecord? = null

    //当前正在传输的fit文件保存到本地的文件句柄
    private var receivedFile: File? = null

    private var dataPacketCounter = 0

    //已收到文件数据的byte
    private var receivedByteCount = 0

    //这个文件的byte
    private var totalByteCount = 0

    //收到的数据包个数
    private var receivedPacketCount = 0

    private var receivedFileSizeByteCount = 0

    private val BASE_OPT_TIME_OUT: Long
    private var retryCount = 0

    //文件同步超时处理
    private val downloadFitErrorTimer = Runnable { onDownloadFitErrorTimer() }

    //用于处理文件接收和保存的线程
    private var saveFileThread: HandlerThread? = null

    //文件处理线程是否开启了
    private var saveFileThreadStarted = false

    //用于获取FIT同步记录
    private lateinit var deviceRepo: DeviceRepo

    //CRC-16 校验（多项式 0xA001）
    private fun crcCheck(`val_`: ByteArray, check: Int): Boolean {
        // Initial value 0, reflected polynomial 0xA001 (40961). Example: the single byte 0x01
        // gives 0xC0C1.
        var crc = 0
        for (i in `val_`) {
            crc = crc xor i.safeToInt()
            for (j in 0..7) {
                // Infix "and" binds tighter than ">", so this tests the low bit; the next line is
                // (crc shr 1) xor 40961.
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
        // Nothing is retried when no transfer device is set.
        currentTransferDevice?.let { device ->
            when (state) {
                // Only logged here. The timer is not re-armed, so the transfer waits.
                FileReceiveState.STEP0_GET_DEVICE_STATUS,
                FileReceiveState.STEP1_CHECK_FILE_EXIST -> {
                    LogHelper.logi(TAG, "down load time out, do nothing, name = " + currentTransferFileName + ", state = " + state.name)
                }
                // The device is stopped first, then the list or record is requested again from its
                // first step.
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

                    // Re-arms the timeout at twice the base so another silent period comes back to
                    // onDownloadFitErrorTimer.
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

    private suspend fun downloadFiles(urls: List<String>, onProgress: (progress: Int, total: Int) -> Unit): List<String> {
        return urls.mapIndexed { index, url ->
            val path = downloadFile(url)
            // Sequential: with 3 urls, progress goes (1,3), (2,3), (3,3), each after its file
            // finishes.
            onProgress(index + 1, urls.size)
            path
        }
    }

    /**
     * 文件下载超时处理：重试，或放弃当前文件并继续下载队列中的下一个
     */
    private fun onDownloadFitErrorTimer() {
        // Does nothing until prepareFitTransfer has created receivedFile.
        receivedFile?.let { file ->
            when {
                // STEP0 always takes this branch whatever retryCount is. Without a device nothing
                // happens and no timer is re-armed.
                currentTransferState == FileReceiveState.STEP0_GET_DEVICE_STATUS -> {
                    //如果文件接收失败发生在第一步，就要向设备重新下发sync指令
                    currentTransferDevice?.let { device ->
                        sendStopCmd(device, Consumer<String> {
                            // Waits 1000 ms after the stop command before starting the list or
                            // record again.
                            mainHandler.postDelayed(Runnable {
                                //重新同步
                                if (currentTransferFileName == FIT_LIST_FILE_NAME) {
                                    fetchFitRecordsFromDevice(device)
                                } else {
                                    currentTransferFitRecord?.let { f -> syncFitRecord(f) }
                                }
                            }, 1000)
                        })
                        // Non-local return from the inline let, so the whole handler ends here.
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
                    // A failed file list ends the whole sync. A failed record is marked SYNC_FAIL
                    // and the queue moves on.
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
                    // Posted for both the list and a record, before the name is cleared.
                    downLoadFitFail.postValue(DownLoadFitFileResult(currentTransferFileName, file.path, false))
                    currentTransferFileName = ""

                    currentTransferState = FileReceiveState.STATE_INIT
                    // FIFO: the oldest queued record starts next.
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
     * Clearing the queue keeps any further record from starting.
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
            // Set before the thread is created, so the thread and handler are built once per view
            // model.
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
        sendCommand(255, "", currentTransferDevice)
        // Drops any timeout left from the previous file, so only one is pending, at three times
        // the base.
        mainHandler.removeCallbacks(downloadFitErrorTimer)
        mainHandler.postDelayed(downloadFitErrorTimer, BASE_OPT_TIME_OUT * 3)

        val dirs = File(File(BleConfig.BASE_DIR_PATH), "fits/")
        if (!dirs.exists()) {
            dirs.mkdirs()
        }
        // currentTransferFileName must be set before this call, since lateinit throws when read
        // unset. An existing file is deleted so new data is not added to old content.
        receivedFile = File(dirs, currentTransferFileName)
        receivedFile?.let { file ->
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
        }
    }

    private fun getEphemerisType(): String {
        // "DF" stays when there is no device, no deviceType, or a type other than M1 or ROCK_M1.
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
        // Throws when data is null or not a GetGNSSInfoResp.
        val data = response.data as GetGNSSInfoResp
        result.accept(data)
    }

    private fun onGetGNSSInfoFail(e: CustomException, result: Consumer<String>) {
        LogHelper.loge(TAG, "getGNSSInfo fail " + e.errorMessage)
        result.accept(e.errorMessage)
    }

    //获取FIT文件的同步状态，并更新到列表中
    private fun getSyncRecordList(records: List<FITRecord>, deviceSn: String, fileNames: List<String>, succeed: Consumer<String>, fail: Consumer<String>) {
        getSyncStatus = true
        deviceRepo.getSyncRecordList(null, deviceSn, fileNames, { response ->
            response.data?.let { data ->
                for (record: FitSyncRecord in data) {
                    for (fitRecord in records) {
                        if (record.fileName == fitRecord.name) {
                            // Only status 1 counts as synced. An activity with isDelete == 1
                            // overrides it to DELETED. Every record with a matching name is
                            // updated.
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
                // succeed is called only when data is non-null, but getSyncStatus is cleared
                // either way.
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
        // Returns without changing the connect status, so no CONNECTING or CONNECT_FAIL is shown.
        if (!BleUtil.isBluetoothOn()) {
            return
        }
        hasDeleteStopWatchDevice = false
        // The reconnect budget is refilled on every explicit connect.
        reconnectCount = RECONNECT_COUNT
        LogHelper.logd(TAG, "---------------start connect device = ${device.deviceName}, address = ${device.deviceAddress}")
        updateDeviceConnectStatus(device, ConnectState.CONNECTING, notifyStatus)

        if (search) {
            var find = false
            // 30 s scan. The first address match connects and stops the scan. The find flag keeps
            // the other callback from reporting CONNECT_FAIL afterwards.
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

}

package com.oblebex.rider.model

import android.os.Handler
import android.os.HandlerThread
import androidx.core.util.Consumer
import androidx.lifecycle.MutableLiveData
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.base.BaseViewModel
import com.oblebex.rider.base.livedata.UnPeekLiveData
import com.oblebex.rider.entity.Device
import com.oblebex.rider.entity.FITRecord
import com.oblebex.rider.entity.Record
import com.oblebex.rider.entity.SyncState
import com.oblebex.rider.entity.event.UploadFitEvent
import com.oblebex.rider.extensions.ResUtil
import com.oblebex.rider.extensions.className
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.model.devices.FileReceiveState
import com.oblebex.rider.model.devices.SyncFitFileProgress
import com.oblebex.rider.repo.BleConfig
import com.oblebex.rider.repo.DeviceRepo
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.ToastUtil
import com.tlz.andbase.post
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt
import kotlin.text.Charsets
import okio.BufferedSink

class GlobalViewModel : BaseViewModel() {
    // 初始化变量
    private var currentTransferDevice: BleDevice? = null
    private var currentTransferFitRecord: FITRecord? = null
    private var dataPacketCounter: Int = 0
    private var receivedByteCount: Int = 0
    private var receivedFile: File? = null
    private var receivedFileSizeByteCount: Int = 0
    private var receivedPacketCount: Int = 0
    private var saveFileThread: HandlerThread? = null
    private var saveFileThreadStarted: Boolean = false
    private var totalByteCount: Int = 0
    internal val TAG: String = className()
    private val deviceRepo: DeviceRepo
    private val mStopWatchDevice: UnPeekLiveData<Device> //码表设备
    private var currentTransferFileName: String
    private var currentTransferState: FileReceiveState
    private val BASE_OPT_TIME_OUT: Long
    private var DEFAULT_RETRY_COUNT: Int
    private var retryCount: Int = 0
    private var mainHandler: Handler
    private val downloadFitErrorTimer: Runnable
    private lateinit var mDownLoadQueue: ArrayList<FITRecord>
    private val fitRecords: UnPeekLiveData<ArrayList<FITRecord>> //fit文件记录
    private val syncFitProgress: UnPeekLiveData<SyncFitFileProgress> //同步fit文件的进度
    private val syncingFit: MutableLiveData<SyncState> //正在同步码表数据

    /**
     * 同步码表文件
     */
    private fun syncFitFilesInternal(records: List<FITRecord>, isManualSync: Boolean) {
        // The unchanged list is still re-posted so observers refresh the displayed states.
        if (!isManualSync && !isAutoSyncEnable()) {
            LogHelper.loge(TAG, "syncFitFiles, auto sync not enable")
            fitRecords.postValue(fitRecords.value)
            return
        }
        // An automatic sync replaces the queue, while a manual sync adds to it.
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
            // Names already queued are not added twice, but their state is still reset to pending
            // above.
            val queue = mDownLoadQueue.firstOrNull { item -> item.name == it.name }
            if (queue == null) {
                mDownLoadQueue.add(it)
            }
        }
        fitRecords.postValue(fitRecords.value)
        // A transfer is already running, so a manual request only enqueues. Starting here would
        // overwrite the shared transfer fields.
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
            // The queue is first-in first-out; the head is removed before its transfer starts.
            val syncedFitFiles = mDownLoadQueue.removeAt(0)
            syncFitRecord(syncedFitFiles)
        }
    }

    private fun syncFitRecord(fitRecord: FITRecord) {
        if (!stopWatchConnected()) {
            LogHelper.loge(TAG, "syncFitRecord, device disconnected")
            return
        }
        // Manual records bypass the auto-sync setting. Otherwise the whole remaining queue is
        // dropped.
        if (!isAutoSyncEnable() && !fitRecord.manualSync) {
            LogHelper.loge(TAG, "syncFitRecord, auto sync not enable and clear download queue")
            mDownLoadQueue.clear()
            syncingFit.postValue(SyncState.NOT_SYNCED)
            return
        }
        val filePath = File(File(BleConfig.BASE_DIR_PATH), "fits/")
        val targetFile = File(filePath, fitRecord.name)
        // This check runs before anything is created or deleted, so a bad record name can never
        // delete or create a file outside fits/.
        if (!isInsideDir(filePath, targetFile)) {
            LogHelper.loge(TAG, "syncFitRecord, invalid fit file name: ${fitRecord.name}")
            fitRecord.state = SyncState.SYNC_FAIL
            fitRecords.postValue(fitRecords.value)
            return
        }
        LogHelper.logd(TAG, "begin to download fit file: ${fitRecord.name}")
        syncingFit.postValue(SyncState.SYNCING)
        // The save thread is created once and reused for every later file.
        if (!saveFileThreadStarted) {
            saveFileThreadStarted = true
            LogHelper.logd(TAG, "start file save thread")
            saveFileThread = HandlerThread("saveFileThread")
            saveFileThread!!.start()
            initHandler()
        }
        // Throws if the stopwatch device or its BLE device is null.
        val device = mStopWatchDevice.value!!.device!!
        fitRecord.state = SyncState.SYNCING
        // The manual flag is cleared once the transfer starts, so a retried record is treated as
        // automatic.
        fitRecord.manualSync = false
        fitRecord.badFit = false

        // All per-file counters start from zero so values from the previous file never carry over.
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
        // Any old file with this name is removed so the transfer writes into an empty file.
        if (receivedFile!!.exists()) {
            receivedFile!!.delete()
        }
        receivedFile?.createNewFile()

        // Only one timeout is pending at a time, set to three times the base timeout for each
        // file.
        mainHandler.removeCallbacks(downloadFitErrorTimer)
        mainHandler.postDelayed(downloadFitErrorTimer, BASE_OPT_TIME_OUT * 3)
    }

    /**
     * The target must resolve under the base path plus a separator. This rejects names that climb
     * out with "..", absolute names, sibling folders that share the prefix (such as "fitsX"), and
     * a name that resolves to the folder itself.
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
            // This always evaluates to 100, so the first progress callback shows the bad file as
            // fully uploaded.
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
                            // The local copy is deleted only after the server accepts it; on
                            // failure the file stays on disk.
                            if (file.exists()) {
                                val isDelSucceed = file.delete()
                                LogHelper.logd(
                                    TAG,
                                    "upload normal fit success, delete local fit file: $matchedName isDelSucceed:$isDelSucceed"
                                )
                            }
                            // 从文件名解析年份和月份并发送上传事件
                            if (it.name.length > 6) {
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
                    callback.accept(it.data)
                }
            }, { error ->
                fitRecords.value?.forEach {
                    if (it.name == matchedName) {
                        it.state = SyncState.SYNC_FAIL
                        LogHelper.logd(TAG, "upload normal fit fail , record name = ${it.name}, msg = ${error.errorMessage}")
                    }
                }
                fitRecords.postValue(fitRecords.value)
                // This one error code gets its own parse-failure text. An empty message falls back
                // to the unknown-error text.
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
            // Upload fills the last quarter of the bar. An upload value of 40 gives 75 + 10 = 85,
            // and 100 gives 100.
            val progress = 75 + (it * 0.25).roundToInt()
            fitRecords.value?.forEach {
                // Only a record still SYNCING and below 100 is updated, so a late progress
                // callback cannot pull a finished record back down.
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

    @Throws(IOException::class)
    internal fun BufferedSink.writeUtf8Le(s: String, maxByteCount: Int) {
        val bytes = s.toByteArray(Charsets.UTF_8)
        // Always writes exactly maxByteCount bytes. "abc" with maxByteCount 8 gives 3 text bytes
        // and 5 zero bytes, and longer text is cut at the byte limit. A negative maxByteCount
        // makes copyOfRange throw.
        val bs = bytes.copyOfRange(0, bytes.size.coerceAtMost(maxByteCount))
        LogHelper.logd(TAG, "writeUtf8 $s ${bs.size}/${maxByteCount}")
        write(bs)
        // Left over bytes are nulls byte because new array
        val remainBytes = maxByteCount - bs.size
        if (remainBytes > 0) {
            val leftPadding = ByteArray(remainBytes)
            write(leftPadding)
        }
    }

    fun appendFitRecord(fitRecord: FITRecord) {
        LogHelper.logd(TAG, "appendFitRecord by manual: ${fitRecord.name}")
        // The file being transferred now is not queued again.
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
}

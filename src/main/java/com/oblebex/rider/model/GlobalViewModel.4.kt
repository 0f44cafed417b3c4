package com.oblebex.rider.model

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.core.util.Consumer
import androidx.lifecycle.MutableLiveData
import com.oblebex.rider.base.BaseViewModel
import com.oblebex.rider.base.livedata.UnPeekLiveData
import com.oblebex.rider.entity.Device
import com.oblebex.rider.entity.FITRecord
import com.oblebex.rider.entity.SyncState
import com.oblebex.rider.extensions.className
import com.oblebex.rider.extensions.readInt
import com.oblebex.rider.model.devices.DownLoadFitFileResult
import com.oblebex.rider.model.devices.FIT_LIST_FILE_NAME
import com.oblebex.rider.model.devices.FileReceiveState
import com.oblebex.rider.model.devices.SyncFitFileProgress
import com.oblebex.rider.utils.ByteUtil
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.P6Helper
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class GlobalViewModel : BaseViewModel() {
    val TAG = className()

    private var readExtraInfoDeferred: CompletableDeferred<P6Helper.ExtraInfo>? = null

    val mStopWatchDevice = UnPeekLiveData<Device>()
    private val _wifiNameState = MutableStateFlow("")
    private val _chargeStatue = MutableStateFlow(0)
    private val _deviceTimeState = MutableStateFlow(0L)

    private lateinit var currentTransferFileName: String
    private var currentTransferState: FileReceiveState = FileReceiveState.STATE_INIT
    private var totalByteCount = 0
    private var receivedByteCount = 0
    private val MESSAGE_DATA = 1
    private val MESSAGE_COMPLETE = 2
    private var saveFileThread: HandlerThread? = null
    private var saveFileHandler: Handler? = null
    private var receivedFile: File? = null

    private lateinit var mainHandler: Handler
    private lateinit var downloadFitErrorTimer: Runnable

    private var mDownLoadQueue: ArrayList<FITRecord> = ArrayList()

    private var startSyncTime: Long = 0

    val fitRecords = UnPeekLiveData<ArrayList<FITRecord>>()
    val downLoadFitSuccess = UnPeekLiveData<DownLoadFitFileResult>()
    val downLoadFitFail = UnPeekLiveData<DownLoadFitFileResult>()

    private val syncingFit = MutableLiveData<SyncState>()

    private val syncFitProgress = UnPeekLiveData<SyncFitFileProgress>()
    private var currentTransferFitRecord: FITRecord? = null

    private fun handleStep6Eot2(receivedData: ByteArray) {
        // Only a reply whose hex string equals "0x040004" ends the transfer. Any other reply is
        // ignored, and the error timer stays armed.
        when (ByteUtil.byteArrayToHexString(receivedData)) {
            "0x040004" -> {
                // 接收到 EOT, 接收成功
                LogHelper.logd(TAG, "receive eot2, receive succeed STEP6_EOT2")
                // The state is reset before COMPLETE is queued, so any further bytes fall into the
                // ignored branch of onReceivedData instead of being appended to the finished file.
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

    private fun initHandler() {
        // The handler is created only if saveFileThread is already set. Otherwise saveFileHandler
        // stays null and DATA and COMPLETE messages are silently not sent.
        saveFileThread?.let {
            saveFileHandler = Handler(it.looper, Handler.Callback { msg ->
                if (msg.what == MESSAGE_DATA) {
                    val bundle = msg.data
                    bundle.getByteArray("data")?.let { bytes ->
                        var fileOutputStream: FileOutputStream? = null
                        try {
                            receivedFile?.let { file ->
                                fileOutputStream = FileOutputStream(file, true)
                                val totalByteCount = totalByteCount
                                // Bytes beyond the announced size are never written. For example,
                                // with a total of 1000 and 990 already received, a 16-byte chunk
                                // is cut to its first 10 bytes. Once the ceiling reaches 0, later
                                // chunks are dropped and progress is no longer posted.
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

                                    // This is the percentage of the announced size, rounded. For
                                    // example, 512 of 2048 bytes gives 25.
                                    val floatPercent =
                                        (receivedByteCount.toFloat() / totalByteCount * 100).roundToInt() * 1.0f
                                    val percent = floatPercent.roundToInt()

                                    // Progress is written into the record objects already held by
                                    // fitRecords, matched by name, without posting a new list.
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
                    receivedFile?.let { it ->
                        if (currentTransferFileName == FIT_LIST_FILE_NAME) {
                            try {
                                // The name is cleared before parsing, so a parse failure still
                                // leaves no list transfer marked as current.
                                currentTransferFileName = ""
                                // The list file is padded with NUL characters
                                val fitRecordListStr = it.readText(Charsets.UTF_8).trim('\u0000')
                                LogHelper.logd(TAG, "fit record list:\n$fitRecordListStr")
                                val fitRecords = ArrayList<FITRecord>()
                                // Each line is "<name> <size in bytes>". Lines without exactly two
                                // fields, and the entry for the list file itself, are skipped.
                                fitRecordListStr.split("\r\n").forEach {
                                    val args = it.split(" ")
                                    if (args.size == 2 && args[0] != FIT_LIST_FILE_NAME) {
                                        // The second field shows the size in KB to one decimal,
                                        // e.g. 2048 gives "2.0". A size that is not an integer
                                        // throws and is caught below, so the whole list is
                                        // dropped.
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

                                // postValue is used because this runs on the save thread, not the
                                // main thread.
                                this.fitRecords.postValue(fitRecords)
                                LogHelper.loge(TAG, "*** down load fit list success, begin to sync fit ***")
                                syncFitFiles(fitRecords)
                            } catch (err: Exception) {
                                err.printStackTrace()
                            }
                        } else {
                            // An empty file counts as a failed download. The record is marked
                            // SYNC_FAIL and the queue moves on to the next record.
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
                                    val fitRecord1 = mDownLoadQueue.removeAt(0)
                                    syncFitRecord(fitRecord1)
                                } else {
                                    syncingFit.postValue(SyncState.NOT_SYNCED)
                                    LogHelper.logd(TAG, "${receivedFile?.name} not exist, keep sync, but no more fit file need download")
                                }
                            } else {
                                downLoadFitSuccess.postValue(DownLoadFitFileResult(currentTransferFileName, it.path, true))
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


                                        mStopWatchDevice.value?.apply {
                                            // When the device has no name, the upload is skipped
                                            // but the queue still advances below.
                                            val deviceName = this.deviceName ?: return@apply
                                            // Uploads are posted to the main thread. fitFilePath
                                            // was set just above, so the non-null assertions hold
                                            // at that point.
                                            mainHandler.post {
                                                if (fitRecord.isBadFit) {
                                                    uploadErrorFitFile(deviceName, fitRecord.fitFilePath!!) {
                                                    }
                                                } else {
                                                    uploadRecordFile(deviceName, fitRecord.fitFilePath!!) {
                                                        fitRecord.appActivity = it
                                                    }
                                                }
                                            }
                                        }

                                        // The next queued record is started from the main thread,
                                        // one at a time. SyncState.NOT_SYNCED is posted only when
                                        // the queue is empty.
                                        mainHandler.post {
                                            if (mDownLoadQueue.isNotEmpty()) {
                                                val fitRecord2 = mDownLoadQueue.removeAt(0)
                                                syncFitRecord(fitRecord2)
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
                // Returning true marks every message as handled, including unknown what values.
                true
            })
        }
    }

    /** These devices use the fast sync mode */
    private fun isFastFitSyncMode(): Boolean {
        return isM3OrM1PROType() || isM5M7Type() || isPowerMeter()
    }

    private fun isM3OrM1PROType(): Boolean = mStopWatchDevice.value?.deviceType?.let {
        it.type == DeviceType.M3 || it.type == DeviceType.M1PRO
    } ?: false

    private fun isP6Standard(): Boolean {
        return isPowerMeter() || isM5M7Type()
    }

    private suspend fun mergeFiles(pathList: List<String>): String {
        return withContext(Dispatchers.IO) {
            // Appends the contents of all given files to one file next to the first one
            val firstFile = File(pathList.first())
            // The output sits next to the first file and replaces any earlier merged file of the
            // same name. An empty pathList throws from first().
            val mergedFile = File(firstFile.parentFile, "merged_${firstFile.name}")
            FileOutputStream(mergedFile).use { output ->
                pathList.forEach { path ->
                    output.write(File(path).readBytes())
                }
            }
            mergedFile.path
        }
    }

    private fun onReceivedData(receivedData: ByteArray) {
        // Data arriving in any state not listed here, including STATE_INIT, is discarded.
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

    private fun parseExtraInfo(value: ByteArray): Result<P6Helper.ExtraInfo> {
        // After the header and two more bytes, the layout is a 2-byte fit count followed by a
        // 4-byte unsigned free-space value, both little-endian.
        val baseOffset: Int = P6Helper.DATA_HEADER_SIZE + 2
        // A payload that is too short throws inside runCatching, so the deferred completes
        // exceptionally instead of crashing.
        return runCatching {
            val wrap = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
            wrap.position(baseOffset)
            val fitCount = wrap.readInt(2)
            // Widening to UInt and then Long keeps values above Int.MAX_VALUE positive.
            val space = wrap.int.toUInt().toLong()
            P6Helper.ExtraInfo(fitCount, space)
        }.onSuccess { extraInfo ->
            LogHelper.logd(TAG, "parseExtraInfo $extraInfo")
            // Only a fit count of 0 counts as success. Any remaining file fails the deferred with
            // the count in the message.
            if (extraInfo.fitCount == 0) {
                setDeviceStorage(extraInfo.remainingBytes, 0x400000) // 4M
                exitFit()
                // The deferred is completed only when one is waiting. With no deferred set, only
                // storage and exit take effect.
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

    private fun parseM5ChargeInfo(value: ByteArray) {
        val chargeStatue = ByteUtil.getUnsigned8Bit(value[6])
        _chargeStatue.value = chargeStatue
    }

    private fun parseM5WifiInfo(value: ByteArray) {
        val wifiNameSize = ByteUtil.getUnsigned8Bit(value[6])
        val wifiName = if (wifiNameSize > 0) {
            // The name takes the size byte's worth of bytes starting at index 7, decoded as UTF-8.
            // For example, a size of 5 reads indices 7..11. A payload shorter than that throws.
            String(value.sliceArray(7..wifiNameSize + 6))
        } else {
            ""
        }
        this._wifiNameState.value = wifiName
    }

    private fun parseP2Info(value: ByteArray) {
        // Bytes 22..25 hold seconds. They are converted to Long before scaling to milliseconds, so
        // the product cannot overflow Int.
        val time = ByteUtil.getUnsigned32Bit(value.sliceArray(22..25))
        _deviceTimeState.value = time.toLong() * 1000
    }

    private fun parseP6Info(value: ByteArray) {
        // For this payload the seconds are in bytes 12..15, with the same scaling as above.
        val time = ByteUtil.getUnsigned32Bit(value.sliceArray(12..15))
        _deviceTimeState.value = time.toLong() * 1000
    }

    private fun pauseSyncFitFilesCallback(
        model: GlobalViewModel,
        callback: Consumer<String>?,
        result: String
    ) {
        // Sync is exited as a failure. Records that were mid-sync go back to PENDING_SYNC with
        // their progress cleared, so they can be picked up again.
        model.exitFitSync(isSuccess = false)

        callback?.accept("")
        model.fitRecords.value?.forEach { record ->
            if (record.state == SyncState.SYNCING) {
                record.state = SyncState.PENDING_SYNC
                record.uploadProgress = 0
            }
        }
    }

}

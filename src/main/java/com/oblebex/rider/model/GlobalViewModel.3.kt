package com.oblebex.rider.model

import android.os.Bundle
import android.os.Handler
import androidx.lifecycle.MutableLiveData
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.base.BaseViewModel
import com.oblebex.rider.base.livedata.UnPeekLiveData
import com.oblebex.rider.entity.Device
import com.oblebex.rider.entity.FITRecord
import com.oblebex.rider.entity.SyncState
import com.oblebex.rider.extensions.className
import com.oblebex.rider.extensions.ResUtil
import com.oblebex.rider.extensions.safeToInt
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.model.devices.DownLoadFitFileResult
import com.oblebex.rider.model.devices.FIT_LIST_FILE_NAME
import com.oblebex.rider.model.devices.FileReceiveState
import com.oblebex.rider.utils.ByteUtil
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.P6Helper
import com.oblebex.rider.utils.ToastUtil
import com.oblebex.rider.utils.toHexString
import java.util.Locale

// This file shows part 3 of 8 of the GlobalViewModel class. This part holds the
// handlers for device status, reports and the steps of receiving a file from the device.
// Properties declared here without an initializer are set in another part.
// Members used here but declared in other parts:
//   private fun checkEOT(bs: ByteArray): Boolean
//   private fun checkFileExist(bs: ByteArray): Boolean
//   private fun crcCheck(bs: ByteArray, i: Int): Boolean
//   private fun isFastFitSyncMode(): Boolean
//   private fun parseExtraInfo(bs: ByteArray): Result<*>
//   private fun parseM5ChargeInfo(bs: ByteArray)
//   private fun parseM5WifiInfo(bs: ByteArray)
//   private fun parseP2Info(bs: ByteArray)
//   private fun parseP6Info(bs: ByteArray)
//   fun sendACK(device, consumer, s, s1) - consumer, s and s1 have default values
//   private fun sendCommand(i: Int, s: String, device: BleDevice)
//   fun sendNAK(device, consumer) - consumer has a default value
//   private fun sendNAKWithSeqWithTimeOut(device: BleDevice, i: Int)
//   private fun sendTransferDataTrigger(s, device, consumer) - consumer has a default value
//   private fun syncFitRecord(currentTransferFitRecord: FITRecord)
//   fun disconnectDevice(device: Device)
//   fun exitFitSync(z: Boolean, z1: Boolean)
//   fun fetchFitRecordsFromDevice(device: BleDevice)
//   fun sendStopCmd(device: BleDevice, consumer: Consumer<String>?)
class GlobalViewModel : BaseViewModel() {

    private val TAG = className(this)

    private val BASE_OPT_TIME_OUT: Long
    private var DEFAULT_RETRY_COUNT: Int
    private var retryCount = 0

    private var currentTransferDevice: BleDevice? = null
    private val MESSAGE_DATA: Int
    private val MSG_NAK_SEQ: Int
    private var dataPacketCounter = 0
    private var receivedPacketCount = 0

    private var currentTransferState: FileReceiveState
    private var currentTransferFileName: String

    private var totalByteCount = 0
    private var receivedByteData: ByteArray
    private var receivedFileSizeByteData: ByteArray
    private var receivedFileSizeByteCount = 0

    private var mainHandler: Handler
    private var saveFileHandler: Handler? = null

    private var startSyncTime: Long = 0
    private var currentTransferFitRecord: FITRecord? = null
    private val downloadFitErrorTimer: Runnable
    private val mStopWatchDevice: UnPeekLiveData<Device>

    private var mDownLoadQueue: ArrayList<FITRecord>
    private val fitRecords: UnPeekLiveData<ArrayList<FITRecord>>
    private val downLoadFitFail: UnPeekLiveData<DownLoadFitFileResult>
    private val syncingFit: MutableLiveData<SyncState>

    private fun handleIdleStatus() {
        mainHandler.removeCallbacks(downloadFitErrorTimer)
        LogHelper.logd(TAG, "device idle, enter STEP1_CHECK_FILE_EXIST")
        currentTransferState = FileReceiveState.STEP1_CHECK_FILE_EXIST
        // Without a file name no command is sent and the error timer stays cancelled, so the
        // transfer just returns to STATE_INIT.
        if (currentTransferFileName.isEmpty()) {
            currentTransferState = FileReceiveState.STATE_INIT
            LogHelper.logd(TAG, "transfer file name is error")
        } else {
            currentTransferDevice?.let {
                // Command 5 carries the file name; its reply is checked in
                // handleStep1CheckFileExist.
                sendCommand(5, currentTransferFileName, it)
                mainHandler.removeCallbacks(downloadFitErrorTimer)
                mainHandler.postDelayed(downloadFitErrorTimer, 3 * BASE_OPT_TIME_OUT)
            }
        }
    }

    private fun handleM5Report(bs: ByteArray) {
        when (P6Helper.getP6Id(bs)) {
            0x22 -> parseM5WifiInfo(bs)
            0x23 -> parseM5ChargeInfo(bs)
        }
    }

    private fun handleOtherStatus(bs: ByteArray) {
        LogHelper.loge(TAG, "device status is not idle, cannot begin sync file, state = 0X" + bs[0].toHexString().uppercase(Locale.ROOT))
        // Any status other than 0x04 or 0x4B: stop the device, wait one second, then restart
        // either the record list fetch or the current record's sync, depending on which file was
        // being fetched.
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

    private fun handleP6Message(bs: ByteArray) {
        when (P6Helper.getP6Id(bs)) {
            0x04 -> {
                parseExtraInfo(bs)
            }
        }
    }

    private fun handleP6Report(bs: ByteArray) {
        when (P6Helper.getP6Id(bs)) {
            0x02 -> parseP6Info(bs)
            0x64 -> parseP2Info(bs)
        }
    }

    private fun handleReceiveEOT(): Boolean {
        // Returns true when the EOT is ignored because a sequence NAK is still pending, false once
        // step 5 has been entered.
        if (mainHandler.hasMessages(MSG_NAK_SEQ)) {
            LogHelper.logd(TAG, "nak seq retry, receive 0x04 ignore")
            return true
        }

        LogHelper.logd(TAG, "receive eot, enter STEP5_EOT1")
        // Rounds up to whole 1024-byte blocks: 2500 bytes gives 2 + 1 = 3 blocks. A size of 0
        // skips the check.
        val totalPacketCount = totalByteCount / 1024 + if (totalByteCount % 1024 == 0) 0 else 1
        // A count mismatch only marks matching records as bad; the data is still saved and the
        // handshake continues.
        if (totalPacketCount != 0 && receivedPacketCount != totalPacketCount) {
            LogHelper.loge(TAG, "receive eot, enter STEP5_EOT1: file transfer is going to end, received data packet count is error, receivedPacketCount = $receivedPacketCount, totalPacketCount = $totalPacketCount, totalByteCount = $totalByteCount")
            fitRecords.value?.filter { it.name == currentTransferFileName }?.forEach {
                it.setBadFit(true)
            }
        }
        currentTransferState = FileReceiveState.STEP5_EOT1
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
     * Status 0x4B ends the whole sync: queue cleared, current record failed, failure posted and a
     * toast shown.
     */
    private fun handleRideStatus() {
        LogHelper.logd(TAG, "receive 0x4B")
        mainHandler.removeCallbacks(downloadFitErrorTimer)
        syncingFit.postValue(SyncState.NOT_SYNCED)
        mDownLoadQueue.clear()
        currentTransferState = FileReceiveState.STATE_INIT
        currentTransferFitRecord?.setState(SyncState.SYNC_FAIL)
        downLoadFitFail.value = DownLoadFitFileResult(currentTransferFileName, "", false)
        exitFitSync(false, false)
        ToastUtil.showShortFail(ResUtil.getString(R.string.transfer_fail_ride))
    }

    private fun handleStep0GetDeviceStatus(bs: ByteArray) {
        // Only one-byte status replies are acted on; others are ignored.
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
     * When the file is missing nothing is sent, leaving the error timer set in handleIdleStatus to
     * end the attempt.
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
     * Returns true while the size is incomplete or unreadable, false once step 3 has been entered.
     * The size reply may span several notifications.
     */
    private fun handleStep2GetFileSize(bs: ByteArray): Boolean {
        if (!checkFileExist(bs)) {
            return true
        }
        if (receivedFileSizeByteCount != 0) {
            // Room left in receivedFileSizeByteData; bytes beyond it are discarded.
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
            // Expects two space-separated fields once NULs are trimmed, the second being the byte
            // count, so "name 2500" gives 2500. Any other shape, or a non-numeric count, resets
            // totalByteCount to 0.
            val l = String(receivedFileSizeByteData)
                .trim('\u0000')
                .split(" ")
            if (l.size != 2) {
                onParseFileSizeFail(bs)
                return true
            } else {
                try {
                    totalByteCount = l[1].toInt()
                    receivedFileSizeByteCount = 0
                } catch (e: Exception) {
                    onParseFileSizeFail(bs)
                    return true
                }
            }
        } else {
            // Drops 3 bytes in front and the last 2 bytes; fewer than 128 bytes left means the
            // reply continues in later notifications.
            var bs1 = bs.slice(3..bs.size - 3).toByteArray()

            if (bs1.size < 128) {
                System.arraycopy(bs1, 0, receivedFileSizeByteData, 0, bs1.size)
                receivedFileSizeByteCount += bs1.size
                return true
            }

            val l = String(bs1)
                .trim('\u0000')
                .split(" ")
            if (l.size != 2) {
                onParseFileSizeFail(bs)
                return true
            } else {
                try {
                    totalByteCount = l[1].toInt()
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

        // The size is ACKed first and the "C" trigger is sent from its callback; the error timer
        // and startSyncTime start only after both writes.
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

    private fun handleStep3ReceiveStxData(bs: ByteArray) {
        // Returns without rearming the error timer, so no retry follows the disconnect.
        if (bs.size == 1 && bs[0].safeToInt() == 0x4B) {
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
            // A full block is handed to the save handler only when the next chunk arrives; the
            // last, partial block is sent by handleReceiveEOT. The clone is needed because
            // receivedByteData is overwritten by the next block.
            if (dataPacketCounter == 1024) {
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
                    var bs1: ByteArray
                    if (isFastFitSyncMode()) {
                        val pkgHeader = bs.take(2).toByteArray()
                        val pkgSeq = if (bs.size >= 5) ByteUtil.getUnsignedThreeByteIntLittleEndian(bs.slice(2..4).toByteArray()) else -1
                        // In fast mode a block starts with 0x55 0xAA and a 3-byte little-endian
                        // sequence number that must be one past the count of accepted blocks;
                        // chunks shorter than 5 bytes get -1 and always fail this test.
                        if (!pkgHeader.contentEquals(byteArrayOf(0x55, 0xAA.toByte())) || pkgSeq != receivedPacketCount + 1) {
                            // While a sequence NAK is pending, further mismatching chunks are
                            // dropped without sending another NAK.
                            if (mainHandler.hasMessages(MSG_NAK_SEQ)) {
                                LogHelper.logd(TAG, "nak retry, ignore")
                                return
                            }
                            LogHelper.loge(TAG, "received unexpected pkg header, pkgHeader = ${ByteUtil.byteArrayToHexString(pkgHeader)}, pkgSeq = $pkgSeq, expected pkgSeq = ${receivedPacketCount + 1}")
                            currentTransferDevice?.let {
                                sendNAKWithSeqWithTimeOut(it, receivedPacketCount + 1)
                            } ?: run {
                                mainHandler.removeMessages(MSG_NAK_SEQ)
                                mainHandler.sendEmptyMessage(MSG_NAK_SEQ)
                            }
                            return
                        }
                        // Clearing MSG_NAK_SEQ marks the retry as answered, so a later mismatch
                        // sends a fresh NAK.
                        mainHandler.removeMessages(MSG_NAK_SEQ)
                        LogHelper.logd(TAG, "received expected pkg header, pkgSeq = $pkgSeq, expected pkgSeq = ${receivedPacketCount + 1}")
                        bs1 = bs.slice(5..bs.size - 1).toByteArray()
                    } else {
                        // Outside fast mode the first 3 bytes of a block are header and are
                        // dropped.
                        bs1 = bs.slice(3..bs.size - 1).toByteArray()
                    }
                    // Capped so an oversized first chunk cannot overrun the block buffer.
                    val copyLength = minOf(bs1.size, receivedByteData.size)
                    System.arraycopy(bs1, 0, receivedByteData, 0, copyLength)
                    dataPacketCounter += copyLength
                    LogHelper.logd(TAG, "received byte count: $dataPacketCounter， inc size 1 = ${bs1.size}")
                }
                // normal
                else -> {
                    if (bs.size + dataPacketCounter < 1024) {
                        System.arraycopy(bs, 0, receivedByteData, dataPacketCounter, bs.size)
                        dataPacketCounter += bs.size
                        LogHelper.logd(TAG, "received byte count: $dataPacketCounter， inc size 2 = ${bs.size}")
                    } else if (bs.size + dataPacketCounter > 1024) {
                        val inc = 1024 - dataPacketCounter
                        val bs1 = bs.slice(0 until inc).toByteArray()
                        System.arraycopy(bs1, 0, receivedByteData, dataPacketCounter, inc)
                        dataPacketCounter += bs1.size
                        LogHelper.logd(TAG, "received byte count: $dataPacketCounter， inc size 3 = ${bs1.size}")
                        // crc
                        val crcLowIndex = 1 + 1024 - (dataPacketCounter - bs1.size)
                        val result = if (crcLowIndex < bs.size) {
                            val crcHighByte = bs[inc].safeToInt() shl 8
                            val crcLowByte = bs[crcLowIndex].safeToInt()
                            val crc = crcHighByte + crcLowByte
                            crcCheck(receivedByteData, crc)
                        } else {
                            false
                        }
                        // On CRC failure the block is discarded by resetting the counter and a
                        // resend is requested; receivedPacketCount is not advanced, so fast mode
                        // asks again for the same sequence number.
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
                        // Counts only blocks that passed CRC; handleReceiveEOT compares it with
                        // the size read in step 2.
                        receivedPacketCount += 1
                        LogHelper.logd(TAG, "CRC check success, Send ACK --------------------------------------------------")
                        currentTransferDevice?.let {
                            // In fast mode no ACK is sent per block; only a NAK interrupts the
                            // stream.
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
        // Every accepted chunk restarts the error timer at 2 * BASE_OPT_TIME_OUT, so it fires only
        // after the stream stalls.
        mainHandler.removeCallbacks(downloadFitErrorTimer)
        mainHandler.postDelayed(downloadFitErrorTimer, 2 * BASE_OPT_TIME_OUT)

    }

    /**
     * Only an EOT is answered, with ACK; anything else is left to the error timer.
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

}

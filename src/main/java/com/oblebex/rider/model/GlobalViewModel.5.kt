package com.oblebex.rider.model

import android.os.Handler
import androidx.core.util.Consumer
import ble.NotifyCallback
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.base.BaseViewModel
import com.oblebex.rider.base.RepositoryFactory
import com.oblebex.rider.base.livedata.UnPeekLiveData
import com.oblebex.rider.entity.Device
import com.oblebex.rider.entity.FITRecord
import com.oblebex.rider.entity.SyncState
import com.oblebex.rider.extensions.className
import com.oblebex.rider.model.devices.FileReceiveState
import com.oblebex.rider.repo.BLERepo
import com.oblebex.rider.repo.network.BaseResponse
import com.oblebex.rider.repo.network.CustomException
import com.oblebex.rider.utils.ByteUtil
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.P6Helper
import com.oblebex.rider.utils.toHexString
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.experimental.xor

class GlobalViewModel : BaseViewModel() {

    private val TAG = className()
    private val mStopWatchDevice = UnPeekLiveData<Device>()
    private var currentTransferState: FileReceiveState

    private var mUartNotify: NotifyCallback? = null
    private var mReadWriteNotify: NotifyCallback? = null

    private val repo: BLERepo by lazy { RepositoryFactory.getRepository(BLERepo::class.java) }

    private suspend fun register04Report(bleDevice: BleDevice) {
        // Success and failure both resume with Unit, so the caller carries on either way.
        return suspendCancellableCoroutine { cont ->
            repo.registerNotify(
                "6E400004-B5A3-F393-E0A9-E50E24DCCA9E",
                "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
                bleDevice,
                {
                    // Reports from device types that are neither power meter nor M5/M7 are
                    // ignored.
                    if (isPowerMeter()) {
                        handleP6Report(it)
                    } else if (isM5M7Type()) {
                        handleM5Report(it)
                    }
                },
                {
                    LogHelper.logd(TAG, "registerReport notify success")
                    // isActive is checked because resuming a continuation twice, or after
                    // cancellation, must not happen.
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


    private fun registerNotify(bleDevice: BleDevice, consumer: Consumer<String>) {
        // P6 standard devices need only the 0003 notify. Other devices also need the 0004 notify,
        // so they count as registered only when both handles are set.
        if (isP6Standard()) {
            // already registered standard notify
            if (mUartNotify != null) {
                LogHelper.logd(TAG, "GlobalViewModel stop watch notify has registered: ${bleDevice.e()}")
                // An empty string tells the caller that notifications are ready, whether they were
                // just registered or already were.
                consumer.accept("")
                return
            }
        } else {
            if (mReadWriteNotify != null && mUartNotify != null) {
                LogHelper.logd(TAG, "GlobalViewModel stop watch notify has registered: ${bleDevice.e()}")
                consumer.accept("")
                return
            }
        }
        LogHelper.logd(TAG, "GlobalViewModel register stop watch notify: ${bleDevice.e()}")
        mUartNotify = repo.registerNotify(
            "6E400003-B5A3-F393-E0A9-E50E24DCCA9E",
            "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
            bleDevice,
            {
                // AA BB / BB AA frames are ignored while the transfer is in its init state
                if (it.size >= 2 && ((toHexString(it[0]).uppercase() == "AA"
                            && toHexString(it[1]).uppercase() == "BB"
                            && currentTransferState == FileReceiveState.STATE_INIT)
                    || (toHexString(it[0]).uppercase() == "BB"
                            && toHexString(it[1]).uppercase() == "AA"
                            && currentTransferState == FileReceiveState.STATE_INIT))) {
                    // This returns from the notify lambda only, so the frame is dropped and
                    // nothing else is affected.
                    return@registerNotify
                }
                // Frames that pass the P6 validity check go to the P6 handler, and all others go
                // to the generic receive path.
                if (P6Helper.getP6DataValid(it)) {
                    handleP6Message(it)
                } else {
                    LogHelper.logd(TAG, "notify data = ${ByteUtil.byteArrayToString(it)}")
                    onReceivedData(it)
                }
            },
            {
                if (isP6Standard()) {
                    LogHelper.logd(TAG, "GlobalViewModel register stop watch notify success: ${bleDevice.e()}")
                    consumer.accept("")
                } else {
                    // 0004 is subscribed only from the success callback of 0003, so the two
                    // registrations never overlap. The consumer fires only after both have
                    // succeeded.
                    mReadWriteNotify = repo.registerNotify(
                        "6E400004-B5A3-F393-E0A9-E50E24DCCA9E",
                        "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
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
                            LogHelper.logd(TAG, "GlobalViewModel register stop watch notify success: ${bleDevice.e()}")
                            consumer.accept("")
                        }
                    )
                }
            })
    }

    private fun sendCommand(command: Int, settingString: String, bleDevice: BleDevice) {
        val length = if (settingString.isEmpty()) 1 else settingString.toByteArray().size
        // The packet is the command byte, the payload and one checksum byte. An empty setting
        // string still sends one payload byte of 0, so the shortest packet is 3 bytes.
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
        // XOR runs over the command byte and every payload byte, and the result goes into the last
        // slot. For command 0x01 with payload "AB" (0x41 0x42): 0x01^0x41^0x42 = 0x02, so the
        // packet is 01 41 42 02. For an empty payload the checksum equals the command byte.
        for (i in 1..length) {
            start = start xor packet[i]
        }
        packet[length + 1] = start
        // P6 standard devices take commands on 0002. Other devices take them on 0004, the same
        // characteristic whose notifications carry their replies.
        if (isP6Standard()) {
            // A failed write is retried once with the same packet, and a second failure is not
            // retried.
            repo.writeCharacterData(
                "6E400002-B5A3-F393-E0A9-E50E24DCCA9E",
                "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
                bleDevice,
                packet,
                onError = {
                    repo.writeCharacterData(
                        "6E400002-B5A3-F393-E0A9-E50E24DCCA9E",
                        "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
                        bleDevice,
                        packet
                    )
                })
        } else {
            repo.writeCharacterData(
                "6E400004-B5A3-F393-E0A9-E50E24DCCA9E",
                "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
                bleDevice,
                packet,
                onError = {
                    repo.writeCharacterData(
                        "6E400004-B5A3-F393-E0A9-E50E24DCCA9E",
                        "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
                        bleDevice,
                        packet
                    )
                })
        }
    }

    private fun sendACK(
        bleDevice: BleDevice,
        consumer: Consumer<String>? = null,
        charUUID: String = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E",
        service: String = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E"
    ) {
        // ASCII ACK (0x06). The NAK below is ASCII 0x15.
        val ackValue = byteArrayOf(6)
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

    private fun sendNAK(bleDevice: BleDevice, consumer: Consumer<String>? = null) {
        val nakValue = byteArrayOf(21)
        repo.writeCharacterData(
            "6E400002-B5A3-F393-E0A9-E50E24DCCA9E",
            "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
            bleDevice,
            nakValue,
            consumer,
            onError = {
                repo.writeCharacterData(
                    "6E400002-B5A3-F393-E0A9-E50E24DCCA9E",
                    "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
                    bleDevice,
                    nakValue,
                    consumer
                )
            })
    }

    private fun sendNAKWithSeqWithTimeOut(bleDevice: BleDevice, seq: Int) {
        // NAK followed by the sequence number as 3 little-endian bytes
        val seqInBytes = ByteUtil.intToUnsignedLittleEndian3Bytes(seq)
        val nakValue = byteArrayOf(21, seqInBytes[0], seqInBytes[1], seqInBytes[2])
        repo.writeCharacterData(
            "6E400002-B5A3-F393-E0A9-E50E24DCCA9E",
            "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
            bleDevice,
            nakValue
        )
        // Any pending timeout is cleared first, so only one NAK timeout is ever pending. It is
        // re-armed at three times the base timeout.
        mainHandler.removeMessages(MSG_NAK_SEQ)
        mainHandler.sendEmptyMessageDelayed(MSG_NAK_SEQ, BASE_OPT_TIME_OUT * 3)
    }

    private fun resumeSyncFitFilesIfIdle() {
        // Sync resumes only if it was paused earlier and no FIT sync is running now. The flag is
        // cleared first, so one pause leads to one resume.
        if (prevSyncingStatus && !isSyncingFit()){
            prevSyncingStatus = false
            mStopWatchDevice.value?.device?.let {
                LogHelper.logd(it.className(),"******** settings update success, resume auto sync ********")
                fetchFitRecordsFromDevice(it)
            }
        }
    }

    private var mainHandler: Handler

    private var prevSyncingStatus = false

    private val MSG_NAK_SEQ: Int

    private val BASE_OPT_TIME_OUT: Long

    private fun runFitSyncCallback(callback: () -> Unit, error: String) {
        callback()
    }

    private fun saveGNSSInfoSuccess(consumer: Consumer<Any?>, it: BaseResponse<Any?>) {
        val data = it.data
        consumer.accept(data)
    }

    private fun saveGNSSInfoFailure(consumer: Consumer<String>, it: CustomException) {
        LogHelper.loge(TAG, "saveGNSSInfo fail ${it.errorMessage}")
        consumer.accept(it.errorMessage)
    }

    private fun syncFitFilesError(it: String) {
        LogHelper.logd(TAG, "syncFitFiles, get sync record state from server fail")
    }

    private fun syncFitFilesResult(
        isSyncing: Boolean,
        firstRecord: FITRecord?,
        fitRecordList: List<FITRecord>,
        action: String
    ) {
        if (isSyncing && firstRecord != null) {
            // only the given record is synced, unless it has been synced already
            fitRecordList.forEach {
                // This return leaves the whole function, so nothing is synced when the given
                // record is already SYNCED.
                if (it.name == firstRecord.name && it.state == SyncState.SYNCED) {
                    return
                }
            }
            val fitRecords = arrayListOf(firstRecord)
            syncFitFilesInternal(fitRecords, true)
        } else {
            val notSynced = arrayListOf<FITRecord>()
            // Only NOT_SYNCED records are passed on, and the isSyncing flag is forwarded
            // unchanged.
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

    private fun sortFitRecordList(fitRecordList: List<FITRecord>): List<FITRecord> {
        val newRecordList = arrayListOf<FITRecord>()
        val oldRecordList = arrayListOf<FITRecord>()
        for (file in fitRecordList) {
            // Names of exactly 18 characters are sorted by name in descending string order and
            // placed first. All other names follow in their original order. For example, an
            // 18-character name, then "x.fit", then a later 18-character name gives the two
            // 18-character names in descending order, followed by "x.fit".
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

    private fun sendTransferDataTrigger(
        triggerString: String, bleDevice: BleDevice, consumer: Consumer<String>? = null
    ) {
        // The trigger is sent as the raw bytes of the string in the platform default charset, with
        // no command byte or checksum.
        val triggerBytes = triggerString.toByteArray()
        repo.writeCharacterData(
            "6E400002-B5A3-F393-E0A9-E50E24DCCA9E",
            "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
            bleDevice,
            triggerBytes,
            consumer,
            onError = {
                repo.writeCharacterData(
                    "6E400002-B5A3-F393-E0A9-E50E24DCCA9E",
                    "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
                    bleDevice,
                    triggerBytes,
                    consumer
                )
            })
    }
}

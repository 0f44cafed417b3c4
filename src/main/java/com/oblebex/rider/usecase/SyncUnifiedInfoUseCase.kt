/*
 * Sends a binary info file to a BLE device and reports, as a flow of states, whether the sync went
 * ahead. Collecting the flow registers for UART notifications, writes and sends the file, then
 * waits up to 2 s for a need-sync reply and, on ACK, up to 30 s for the user's result.
 * Notifications reach handleNotifyData, which completes whichever CompletableDeferred matches the
 * reply's data id. The notification callback is unregistered in a finally block on every exit.
 */
package com.oblebex.rider.usecase

import androidx.annotation.Keep
import androidx.core.util.Consumer
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.base.ContextProvider
import com.oblebex.rider.entity.UserInfo
import com.oblebex.rider.ext.writeUtf8Le
import com.oblebex.rider.extensions.completeOnce
import com.oblebex.rider.extensions.deleteIfExists
import com.oblebex.rider.extensions.ensureParentDirs
import com.oblebex.rider.extensions.hexString
import com.oblebex.rider.extensions.resumeWhenActive
import com.oblebex.rider.model.GlobalValue
import com.oblebex.rider.repo.BLERepo
import com.oblebex.rider.repo.BleConfig
import com.oblebex.rider.utils.ByteUtil
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.DateUtil
import com.oblebex.rider.utils.FileSendHelper
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.PreferenceUtil
import com.oblebex.rider.utils.ProtocolHelper
import com.google.gson.Gson
import ble.NotifyCallback
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import okio.BufferedSink
import okio.buffer
import okio.sink

class SyncUnifiedInfoUseCase(
    private val repo: BLERepo,
    private val device: BleDevice
) {

    companion object {
        private const val TAG = "SyncUnifiedInfoUseCase"
        private const val DATA_ID_NEED_SYNC: Byte = 0xB1.toByte()
        private const val DATA_ID_NEED_SYNC_RESULT: Byte = 0xB2.toByte()
        private const val FILE_NAME = "unified_info.txt"

        private val DATA_ACK = byteArrayOf(0x01)
        private val DATA_NAK = byteArrayOf(0x00)
    }

    /**
     * Kept so unregisterNotify can hand the same callback back to the repo.
     */
    private var notifyCallback: NotifyCallback? = null

    /**
     * Each wait's deferred is null until its stage starts, and a reply for a null deferred is
     * dropped.
     */
    private var showSyncDeferred: CompletableDeferred<Boolean>? = null
    private var syncActionResultDeferred: CompletableDeferred<Boolean>? = null

    /**
     * Suspends until notification is enabled; on failure the continuation is cancelled, so invoke
     * throws a CancellationException that its timeout catch does not handle.
     */
    private suspend fun registerNotify(device: BleDevice): Unit =
        suspendCancellableCoroutine<Unit> { continuation ->
            notifyCallback = repo.registerNotify(
                BleConfig.UUID_CHARACTER_UART_READ_WRITE,
                BleConfig.UUID_SERVICE_UART,
                device,
                onReceiveData = Consumer<ByteArray> { data ->
                    LogHelper.logd(TAG, "onReceiveData ${data.hexString}")

                    handleNotifyData(data)
                },
                onNotifyEnabled = Consumer<String> {
                    // Created before the file is sent, so a need-sync reply arriving during the
                    // send is not lost.
                    showSyncDeferred = CompletableDeferred()
                    continuation.resumeWhenActive(Unit)
                },
                onNotifyFail = { continuation.cancel() }
            )
        }

    private fun handleNotifyData(bytes: ByteArray) {
        val res = ProtocolHelper.parseReceiveData(bytes)
        if (res.isSuccess) {
            val (dataId, payloadData) = res.getOrThrow()
            // An unknown data id, or a stage whose deferred is not yet created, returns without
            // effect.
            val deferred = when (dataId) {
                DATA_ID_NEED_SYNC -> showSyncDeferred
                DATA_ID_NEED_SYNC_RESULT -> syncActionResultDeferred
                else -> null
            } ?: return

            // A payload that is neither ACK nor NAK is ignored, leaving the wait to time out.
            if (payloadData.contentEquals(DATA_ACK)) {
                deferred.completeOnce(true)
            } else if (payloadData.contentEquals(DATA_NAK)) {
                deferred.completeOnce(false)
            }
        }

        // A failed parse is only logged.
        res.exceptionOrNull()?.let {
            LogHelper.loge(TAG, "parseReceiveData ${bytes.hexString} failed:${it.message}")
        }
    }

    private suspend fun syncUnifiedInfoInternal(device: BleDevice) {
        // Any file left from an earlier run is removed so the new one starts empty.
        val unifiedInfoFile = File(BleConfig.BASE_DIR_PATH, FILE_NAME)
            .ensureParentDirs()
            .deleteIfExists()

        try {
            try {
                // Layout: 8-byte little-endian Unix seconds, 4 bytes longitude, 4 bytes latitude,
                // 8-byte user id, 2-byte time-zone minutes, then the nickname and base URL written
                // with lengths 200 and 100.
                unifiedInfoFile.sink().buffer().use {
                    // UTC时间戳
                    it.write(ByteUtil.longTo8ByteArrayLittleEndian(System.currentTimeMillis() / 1000))

                    // 经度
                    it.writeLatOrLon(GlobalValue.userLon)
                    it.writeLatOrLon(GlobalValue.userLat)

                    // userId
                    val context = ContextProvider.applicationContext
                    val userInfoJson =
                        PreferenceUtil.getString(context, Constant.USER_INFO, "")!!
                    val userInfo = Gson().fromJson(userInfoJson, UserInfo::class.java)
                    it.writeLongLe(userInfo.userId)

                    // 将时区偏移转换为分钟
                    val tzOffsetMinutes = DateUtil.timeZoneOffsetSeconds / 60
                    LogHelper.logd(TAG, "send offsetMinutes $tzOffsetMinutes")
                    it.writeShortLe(tzOffsetMinutes)

                    it.writeUtf8Le(userInfo.nickName, 200)

                    it.writeUtf8Le(Constant.baseUrl, 100)
                }

                FileSendHelper.sendFile(unifiedInfoFile.absolutePath, device) { }
            } catch (e: Exception) {
                e.printStackTrace()

                LogHelper.loge(TAG, "syncUnifiedInfo failed ${e.message}")
                // the flow fails with it (a cancellation stays one), rather than waiting for a reply
                throw e
            }
        } finally {
            // The file is deleted whether or not the send succeeded, and a failed delete is
            // swallowed.
            runCatching { unifiedInfoFile.delete() }
        }
    }

    private fun unregisterNotify(device: BleDevice) {
        LogHelper.logd(TAG, "unregisterNotify ${notifyCallback != null}")

        notifyCallback?.let {
            repo.unregisterNotify(BleConfig.UUID_CHARACTER_UART_READ_WRITE, device, it)
        }
    }

    /**
     * 写入经度或纬度
     */
    private fun BufferedSink.writeLatOrLon(d: Double) {
        // An exact 0.0 means no location and becomes four 0xFF bytes; -0.0 does not match, since
        // compareTo orders it below 0.0, so it is written as a float.
        if (d.compareTo(0.0) == 0) {
            for (i in 0 until 4) {
                writeByte(0xFF)
            }
        } else {
            write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(d.toFloat()).array())
        }
    }

    /**
     * Keeps the enum from being removed or renamed by code shrinking.
     */
    @Keep
    enum class State {
        WAIT_CONFIRM,
        SYNC_DENY,
        WAIT_TIMEOUT,
        SYNC_CONFIRM
    }

    operator fun invoke(): Flow<State> = flow {
        try {
            registerNotify(device)

            syncUnifiedInfoInternal(device)

            // A timeout here or in the 30-second wait is caught below and emitted as WAIT_TIMEOUT.
            val showSync = withTimeout(2000) {
                showSyncDeferred!!.await()
            }

            // A NAK means the device shows no prompt, so the flow ends with SYNC_CONFIRM without
            // waiting for the user.
            if (!showSync) {
                emit(State.SYNC_CONFIRM)

                return@flow
            }

            emit(State.WAIT_CONFIRM)

            // 等待用户操作结果
            syncActionResultDeferred = CompletableDeferred()

            val confirm = withTimeout(30000) {
                syncActionResultDeferred!!.await()
            }

            emit(if (confirm) State.SYNC_CONFIRM else State.SYNC_DENY)
        } catch (ex: TimeoutCancellationException) {
            emit(State.WAIT_TIMEOUT)
        } finally {
            // Also runs on cancellation or an exception from the send, so the callback never
            // outlives the collection.
            unregisterNotify(device)
        }
    }.onEach {
        LogHelper.logd(TAG, "state $it")
    }.onCompletion {
        LogHelper.logd(TAG, "onCompletion $it")
    }
}

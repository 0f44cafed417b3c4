/*
 * Sends rider settings to a device over its UART characteristic and waits for the device's answer.
 * init has to run first: it registers a notification listener and suspends until registration
 * succeeds or fails. Each syncInfo puts a fresh deferred in answer, writes the framed JSON, and
 * waits up to BleConfig.TIMEOUT for the listener to complete it. unregisterNotify removes the
 * listener afterwards.
 */
package com.oblebex.rider.usecase

import androidx.core.util.Consumer
import ble.NotifyCallback
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.model.SyncInfo
import com.oblebex.rider.repo.BLERepo
import com.oblebex.rider.repo.BleConfig
import com.oblebex.rider.utils.P6Helper
import com.oblebex.rider.utils.ProtocolHelper
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Writes rider settings to an M5/M7: a settings frame (id A1) with the changed fields as JSON, under the device's
 * own key names, answered by a frame of the same id with payload 01. Through 0004.
 */
class UpdateDeviceProfileUseCase(private val repo: BLERepo, private val device: BleDevice) {
    /**
     * Kept so that unregisterNotify can remove the same listener that init registered.
     */
    private var notifyCallback: NotifyCallback? = null
    /**
     * Shared between the listener and syncInfo; a reply completes whichever deferred is current,
     * and completing an already completed one has no effect.
     */
    private var answer: CompletableDeferred<Boolean>? = null

    suspend fun init() {
        notifyCallback = suspendCancellableCoroutine { continuation ->
            var callback: NotifyCallback? = null
            // callback is a var captured by the success consumer, which resumes with the object
            // registerNotify returned.
            callback = repo.registerNotify(
                BleConfig.UUID_CHARACTER_UART_READ_WRITE, BleConfig.UUID_SERVICE_UART, device,
                Consumer { data ->
                    ProtocolHelper.parseReceiveData(data).getOrNull()
                        ?.takeIf { it.first.toInt() and 0xFF == BleConfig.M5_ID_OTHER_SETTING_COMMAND }
                        ?.let { answer?.complete(it.second.contentEquals(byteArrayOf(1))) }
                },
                Consumer { continuation.resume(callback) },
                Consumer { continuation.resumeWithException(IOException("notify failed: $it")) },
            )
        }
    }

    suspend fun syncInfo(device: BleDevice, info: SyncInfo) {
        val json = JSONObject().apply {
            // Gender goes out as the enum ordinal and weight is widened to Double; null fields are
            // left out, so an all-null info sends "{}".
            info.gender?.let { put("gender", it.ordinal) }
            info.height?.let { put("height", it) }
            info.weight?.let { put("weight", it.toDouble()) }
            info.ftp?.let { put("ftp", it) }
            info.mhr?.let { put("mhr", it) }
            info.birth?.let { put("birth", it.getDate()) }
        }
        // The deferred is stored before the write, so a quick reply already has something to
        // complete.
        val deferred = CompletableDeferred<Boolean>().also { answer = it }
        repo.writeCharacterData(
            BleConfig.UUID_CHARACTER_UART_READ_WRITE, BleConfig.UUID_SERVICE_UART, device,
            P6Helper.buildSendData(BleConfig.M5_ID_OTHER_SETTING_COMMAND, json.toString().toByteArray()),
        )
        // withTimeout throws a TimeoutCancellationException when no matching reply arrives, and a
        // false answer becomes an IOException.
        if (!withTimeout(BleConfig.TIMEOUT) { deferred.await() }) throw IOException("device refused the settings")
    }

    fun unregisterNotify() {
        // Does nothing if init never completed.
        notifyCallback?.let { repo.unregisterNotify(BleConfig.UUID_CHARACTER_UART_READ_WRITE, device, it) }
    }
}

package com.oblebex.rider.utils

import androidx.core.util.Consumer
import ble.NotifyCallback
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.base.RepositoryFactory
import com.oblebex.rider.repo.BLERepo
import com.oblebex.rider.repo.BleConfig
import java.io.File
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Sends a file to the device, the way the device sends its files to the app: a header block (SOH, "<name> <size>"),
 * then 1 KiB data blocks (STX, sequence, data, CRC-16/ARC high byte first), each answered ACK (06) or NAK (15, sent
 * again), then EOT (04) answered ACK. Written to 0002; the device answers on 0003.
 */
object FileSendHelper {
    private const val MAX_TRIES = 5
    private const val REPLY_TIMEOUT_MS = 3000L
    private val repo: BLERepo get() = RepositoryFactory.getRepository(BLERepo::class.java)

    /** Sends the file at [path]; [onProgress] gets 0..100. Throws when the device does not take it. */
    suspend fun sendFile(path: String, device: BleDevice, onProgress: (Int) -> Unit) {
        val file = File(path)
        val content = file.readBytes()
        val replies = Channel<Byte>(Channel.UNLIMITED)
        val listener = suspendCancellableCoroutine<NotifyCallback> { continuation ->
            var callback: NotifyCallback? = null
            callback = repo.registerNotify(
                BleConfig.UUID_CHARACTER_UART_NOTIFY, BleConfig.UUID_SERVICE_UART, device,
                Consumer { if (it.size == 1) replies.trySend(it[0]) },
                Consumer { continuation.resume(callback!!) },
                Consumer { continuation.resumeWithException(IOException("notify failed: $it")) },
            )
        }
        try {
            val header = "${file.name} ${content.size}".toByteArray().copyOf(BleConfig.SOH_SIZE)
            exchange(device, replies, block(BleConfig.OP_CODE_SOH, 0, header))
            val blocks = (content.size + BleConfig.STX_SIZE - 1) / BleConfig.STX_SIZE
            for (i in 0 until blocks) {
                val data = content.copyOfRange(i * BleConfig.STX_SIZE, minOf(content.size, (i + 1) * BleConfig.STX_SIZE))
                exchange(device, replies, block(BleConfig.OP_CODE_STX, i + 1, data.copyOf(BleConfig.STX_SIZE)))
                onProgress((i + 1) * 100 / blocks)
            }
            exchange(device, replies, byteArrayOf(BleConfig.OP_CODE_EOT.toByte()))
            onProgress(100)
        } finally {
            repo.unregisterNotify(BleConfig.UUID_CHARACTER_UART_NOTIFY, device, listener)
        }
    }

    /** How a send started with [startSend] goes. */
    interface SendCallback {
        fun onProgress(progress: Int)
        fun onSuccess()
        fun onFail(error: Throwable)
    }

    /** Sends the file at [path] in the background, telling [callback] on the main thread. */
    fun startSend(path: String, device: BleDevice, callback: SendCallback) {
        MainScope().launch {
            runCatching { sendFile(path, device, callback::onProgress) }
                .onSuccess { callback.onSuccess() }
                .onFailure { callback.onFail(it) }
        }
    }

    /** `<type> <seq> <~seq> <data> <CRC high> <CRC low>` */
    private fun block(type: Int, seq: Int, data: ByteArray): ByteArray {
        val crc = crc16(data)
        return byteArrayOf(type.toByte(), seq.toByte(), seq.inv().toByte()) + data + byteArrayOf((crc shr 8).toByte(), crc.toByte())
    }

    /** Writes [data] until the device acknowledges it. */
    private suspend fun exchange(device: BleDevice, replies: Channel<Byte>, data: ByteArray) {
        repeat(MAX_TRIES) {
            repo.writeCharacterData(BleConfig.UUID_CHARACTER_UART_WRITE, BleConfig.UUID_SERVICE_UART, device, data)
            val reply = withTimeout(REPLY_TIMEOUT_MS) { replies.receive() }.toInt()
            if (reply == BleConfig.OP_CODE_ACK) return
            if (reply != BleConfig.OP_CODE_NAK) throw IOException("device refused the file: $reply")
        }
        throw IOException("device did not take a block")
    }

    /** CRC-16/ARC: reflected polynomial 0xA001, initial value 0. */
    fun crc16(data: ByteArray): Int = data.fold(0) { acc, b ->
        (0 until 8).fold(acc xor (b.toInt() and 0xFF)) { crc, _ -> if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
    }
}

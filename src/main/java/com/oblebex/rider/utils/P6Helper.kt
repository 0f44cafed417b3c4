package com.oblebex.rider.utils

import androidx.core.util.Consumer
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.base.RepositoryFactory
import com.oblebex.rider.repo.BLERepo
import com.oblebex.rider.repo.BleConfig
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The command frames of the power meters and M5/M7 computers (reports, settings, answers):
 * `5A <id> <payload length u16 LE> <payload> <XOR of all previous bytes>`.
 */
object P6Helper {
    private const val MAGIC = 0x5A
    const val DATA_HEADER_SIZE = 4

    /** A power meter's storage: its ride-file count and free bytes. */
    data class ExtraInfo(val fitCount: Int, val remainingBytes: Long)

    /** Asks a power meter for its storage report (frame 04), which the app's notify handler reads. */
    suspend fun initP6(device: BleDevice) {
        suspendCancellableCoroutine { continuation ->
            RepositoryFactory.getRepository(BLERepo::class.java).writeCharacterData(
                BleConfig.UUID_CHARACTER_UART_WRITE, BleConfig.UUID_SERVICE_UART, device,
                buildSendData(BleConfig.P6_ID_STORAGE_COMMAND, byteArrayOf(0)),
                Consumer { continuation.resume(Unit) },
                Consumer { continuation.resumeWithException(IOException(it)) },
            )
        }
    }

    fun buildSendData(id: Int, payload: ByteArray): ByteArray {
        val frame = byteArrayOf(MAGIC.toByte(), id.toByte(), payload.size.toByte(), (payload.size shr 8).toByte()) + payload
        return frame + frame.fold(0) { acc, b -> acc xor b.toInt() }.toByte()
    }

    /** Whether [data] is one whole, intact frame. */
    fun getP6DataValid(data: ByteArray): Boolean {
        if (data.size < DATA_HEADER_SIZE + 1 || data[0].toInt() and 0xFF != MAGIC) return false
        val length = (data[2].toInt() and 0xFF) or ((data[3].toInt() and 0xFF) shl 8)
        if (data.size != DATA_HEADER_SIZE + length + 1) return false
        return data.dropLast(1).fold(0) { acc, b -> acc xor b.toInt() }.toByte() == data.last()
    }

    fun getP6Id(data: ByteArray): Int = data[1].toInt() and 0xFF

    fun getPayload(data: ByteArray): ByteArray = data.copyOfRange(DATA_HEADER_SIZE, data.size - 1)
}

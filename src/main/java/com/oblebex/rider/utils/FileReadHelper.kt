package com.oblebex.rider.utils

import androidx.core.util.Consumer
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.base.RepositoryFactory
import com.oblebex.rider.repo.BLERepo
import com.oblebex.rider.repo.BleConfig
import java.io.File
import java.io.IOException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout

/**
 * Reads a named file from the device: a frame (id 07) asks for "<dir>/<name>"; the device answers with frames of
 * the same id, each `<index u16 LE> <count u16 LE> <data>`, count 0 for an empty or missing file. Through 0004.
 */
object FileReadHelper {
    private const val FRAME_TIMEOUT_MS = 5000L
    private val repo: BLERepo get() = RepositoryFactory.getRepository(BLERepo::class.java)

    /** The local copy (under the app's files) and whether it is empty. */
    suspend fun readFile(dir: String, name: String, device: BleDevice): Pair<String, Boolean> {
        val frames = Channel<ByteArray>(Channel.UNLIMITED)
        val listener = repo.registerNotify(
            BleConfig.UUID_CHARACTER_UART_READ_WRITE, BleConfig.UUID_SERVICE_UART, device,
            Consumer { data ->
                ProtocolHelper.parseReceiveData(data).getOrNull()
                    ?.takeIf { it.first.toInt() == BleConfig.OP_CODE_FETCH_FILE_REQ_TO_CONTROLLER }?.let { frames.trySend(it.second) }
            },
            Consumer {
                repo.writeCharacterData(
                    BleConfig.UUID_CHARACTER_UART_READ_WRITE, BleConfig.UUID_SERVICE_UART, device,
                    P6Helper.buildSendData(BleConfig.OP_CODE_FETCH_FILE_REQ_TO_CONTROLLER, "$dir/$name".toByteArray()),
                )
            },
            Consumer { frames.close(IOException("notify failed: $it")) },
        )
        try {
            val file = File(BleConfig.BASE_DIR_PATH, "$dir/$name").apply { parentFile?.mkdirs() }
            file.outputStream().use { out ->
                var index = 0
                while (true) {
                    val part = withTimeout(FRAME_TIMEOUT_MS) { frames.receive() }
                    val count = (part[2].toInt() and 0xFF) or ((part[3].toInt() and 0xFF) shl 8)
                    if (count == 0) break
                    out.write(part, 4, part.size - 4)
                    if (++index == count) break
                }
            }
            return file.absolutePath to (file.length() == 0L)
        } finally {
            repo.unregisterNotify(BleConfig.UUID_CHARACTER_UART_READ_WRITE, device, listener)
        }
    }
}

/*
 * Sends a file to a BLE device through FileSendHelper and wraps the outcome in a Result. It
 * succeeds once sendFile returns and fails with any thrown exception, passing progress values to
 * the optional onProgress.
 */
package com.oblebex.rider.usecase

import com.clj.fastble.data.BleDevice
import com.oblebex.rider.utils.FileSendHelper
import java.io.File
import java.util.concurrent.CancellationException

class SendFileUseCase {

    suspend operator fun invoke(
        device: BleDevice,
        file: File,
        onProgress: ((Int) -> Unit)? = null
    ): Result<Unit> {
        try {
            FileSendHelper.sendFile(file.absolutePath, device) {
                onProgress?.invoke(it)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result.failure(e)
        }
        return Result.success(Unit)
    }
}

/*
 * Reads the connected M5's page setup and changes it. readPageConfig loads the data-field catalog
 * once into AppGlobalValue, then reads the pages file from the device. paramEdit and setLayout
 * both go through command: it opens a notification listener, writes one page-config frame, waits
 * for the status byte and always closes the listener. The profile updates save to the account
 * first, then to the device, then patch the cached base info. Each call finds the device anew
 * through the application-wide GlobalViewModel.
 */
package com.oblebex.rider.model

import androidx.core.util.Consumer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.R
import com.oblebex.rider.base.ContextProvider
import com.oblebex.rider.base.RepositoryFactory
import com.oblebex.rider.data.model.UnitSystem
import com.oblebex.rider.data.model.WeightValue
import com.oblebex.rider.entity.UserInfo
import com.oblebex.rider.entity.pageconfig.M5ConfigParent
import com.oblebex.rider.entity.pageconfig.M5PageConfig
import com.oblebex.rider.entity.pageconfig.WrappedPageGroupConfig
import com.oblebex.rider.extensions.ignoreCancellation
import com.oblebex.rider.repo.BLERepo
import com.oblebex.rider.repo.BleConfig
import com.oblebex.rider.utils.FileReadHelper
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.MoshiHelper
import com.oblebex.rider.utils.P6Helper
import com.oblebex.rider.utils.ProtocolHelper
import com.squareup.moshi.Types
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

/**
 * The connected M5's data pages: reads them, changes a cell or a page's layout on the device (frame A3, answered by
 * a frame A3 with the status: 06 done, 16 refused), and fills in the rider profile values some data fields need,
 * on the account and on the device.
 */
class M5PageConfigViewModel : ViewModel() {
    /**
     * The repository is looked up once, when the view model is made.
     */
    private val repo = RepositoryFactory.getRepository(BLERepo::class.java)
    /**
     * The device is looked up again on each read, so a disconnect shows up as an IOException at
     * the next call.
     */
    private val device: BleDevice
        get() = ViewModelProvider(ContextProvider.applicationContext as ViewModelStoreOwner)[GlobalViewModel::class.java]
            .connectedBikeComputer ?: throw IOException("no device connected")

    /** The device's pages, with the catalog of data fields loaded first. */
    suspend fun readPageConfig(): M5PageConfig {
        // The catalog is parsed only while it is still null and is then shared app-wide, so later
        // reads skip the raw resource.
        if (AppGlobalValue.m5ConfigList == null) {
            val json = ContextProvider.applicationContext.resources.openRawResource(R.raw.data_field_params).use { it.reader().readText() }
            val type = Types.newParameterizedType(List::class.java, M5ConfigParent::class.java)
            AppGlobalValue.m5ConfigList = MoshiHelper.getMoshi().adapter<List<M5ConfigParent>>(type).fromJson(json)
        }
        // readFile gives the local path of the copy and whether the device's file was empty.
        val (path, empty) = FileReadHelper.readFile(BleConfig.PAGE_CONFIG_DIR, BleConfig.PAGE_CONFIG_PAGES, device)
        if (empty) throw IOException("the device has no pages")
        return MoshiHelper.getMoshi().adapter(M5PageConfig::class.java).fromJson(File(path).readText())!!
    }

    /** Puts [id] into slot [srcIndex] of page [page] of kind [type], or with [targetIndex] and [id2] swaps two slots. */
    suspend fun paramEdit(type: Int, page: Int, srcIndex: Int, id: Int, targetIndex: Int, id2: Int): Int =
        command(BleConfig.PAGE_CONFIG_EDIT, type, page, srcIndex, id, targetIndex, id2)

    /** Gives page [page] of kind [type] the layout and fields of [config]. */
    suspend fun setLayout(type: Int, page: Int, config: WrappedPageGroupConfig): Int =
        command(BleConfig.PAGE_CONFIG_LAYOUT, type, page, config.pageType, config.pageIds.size, *config.pageIds.toIntArray())

    suspend fun updateFtp(ftp: Int) = updateProfile(SyncInfo(ftp = ftp)) { copy(ftp = ftp) }

    suspend fun updateWeight(weight: WeightValue): Boolean {
        // The weight is converted to kilograms. A null result gives false before anything is sent.
        val kilograms = weight.transform(UnitSystem.METRIC).value ?: return false
        return updateProfile(SyncInfo(weight = kilograms)) { copy(weight = kilograms) }
    }

    suspend fun updateMhr(mhr: Int) = updateProfile(SyncInfo(mhr = mhr)) { copy(mhr = mhr) }

    suspend fun updateFtpAndWeight(ftp: Int, weightKg: Float) =
        updateProfile(SyncInfo(ftp = ftp, weight = weightKg)) { copy(ftp = ftp, weight = weightKg) }

    /** Saves the change to the account, then to the device, and keeps the device's settings here in step. */
    private suspend fun updateProfile(info: SyncInfo, edit: UserInfo.() -> UserInfo): Boolean = runCatching {
        // If the account update throws, the device is not written and the cached settings stay as
        // they were.
        UserViewModel().updateUserInfo(edit)
        DeviceDetailViewModel().sync2Device(device, info)
        // Fields left null in [info] keep their cached values. If nothing is cached yet, the cache
        // stays null.
        AppGlobalValue.m5BaseInfo = AppGlobalValue.m5BaseInfo?.let { base ->
            val settings = base.settingInfo
            base.copy(
                settingInfo = settings.copy(
                    weight = info.weight ?: settings.weight, ftp = info.ftp ?: settings.ftp, mhr = info.mhr ?: settings.mhr,
                ),
            )
        }
    }.ignoreCancellation().onFailure { LogHelper.loge(TAG, "updateProfile $info failed: ${it.message}") }.isSuccess

    /**
     * The bytes are the command's arguments. For setLayout with four field ids they are type,
     * page, layout, 4 and the four ids, eight in all.
     */
    private suspend fun command(vararg bytes: Int): Int {
        val device = device
        val answer = CompletableDeferred<Int>()
        val listening = CompletableDeferred<Unit>()
        // The listener is registered and confirmed before the write, so a fast answer is not
        // missed.
        val callback = repo.registerNotify(
            BleConfig.UUID_CHARACTER_UART_READ_WRITE, BleConfig.UUID_SERVICE_UART, device,
            Consumer { data ->
                ProtocolHelper.parseReceiveData(data).getOrNull()
                    ?.takeIf { it.first.toInt() and 0xFF == BleConfig.M5_ID_PAGE_CONFIG_COMMAND }
                    ?.let { answer.complete(it.second[0].toInt() and 0xFF) }
            },
            Consumer { listening.complete(Unit) },
            Consumer { listening.completeExceptionally(IOException("notify failed: $it")) },
        )
        try {
            // If opening the listener fails, the IOException is thrown here, before anything is
            // written.
            listening.await()
            // Only the low 8 bits of each argument are sent, so 300 goes out as 44.
            val payload = ByteArray(bytes.size) { bytes[it].toByte() }
            repo.writeCharacterData(
                BleConfig.UUID_CHARACTER_UART_READ_WRITE, BleConfig.UUID_SERVICE_UART, device,
                P6Helper.buildSendData(BleConfig.M5_ID_PAGE_CONFIG_COMMAND, payload),
            )
            // With no answer within BleConfig.TIMEOUT, withTimeout throws.
            return withTimeout(BleConfig.TIMEOUT) { answer.await() }
        } finally {
            // The listener is removed on an answer, a timeout or a failed write.
            repo.unregisterNotify(BleConfig.UUID_CHARACTER_UART_READ_WRITE, device, callback)
        }
    }

    /**
     * The tag marks this class's log lines.
     */
    private companion object {
        const val TAG = "M5PageConfigViewModel"
    }
}

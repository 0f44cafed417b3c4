/*
 * Exposes device-detail operations to the UI as suspend functions and a flow, each handing its
 * work to a use case or a file helper. readBaseInfo reads a file fetched from the device, parses
 * it into a BaseInfo and turns every failure into a logged failed Result. sync2Device runs a
 * profile-update use case through an init, sync and unregister sequence, logs any failure and
 * rethrows it. The BLE repository is created lazily on first use and shared by both sync calls.
 */
package com.oblebex.rider.model

import androidx.lifecycle.ViewModel
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.base.RepositoryFactory
import com.oblebex.rider.entity.BaseInfo
import com.oblebex.rider.entity.SettingInfo
import com.oblebex.rider.entity.UserInfo
import com.oblebex.rider.extensions.ignoreCancellation
import com.oblebex.rider.repo.BLERepo
import com.oblebex.rider.usecase.CompareUserProfileUseCase
import com.oblebex.rider.usecase.SyncUnifiedInfoUseCase
import com.oblebex.rider.usecase.UpdateDeviceProfileUseCase
import com.oblebex.rider.utils.FileReadHelper
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.MoshiHelper
import java.io.File
import kotlinx.coroutines.flow.Flow

class DeviceDetailViewModel: ViewModel() {

    companion object {
        private const val TAG = "DeviceDetailViewModel"
    }

    /**
     * Obtained from RepositoryFactory on first access only; the same instance goes to both sync
     * use cases.
     */
    private val repo: BLERepo by lazy { RepositoryFactory.getRepository(BLERepo::class.java) }

    suspend fun compareUserProfile(info: SettingInfo, userInfo: UserInfo?) =
        CompareUserProfileUseCase(info, userInfo).invoke()

    /**
     * Never throws for read or parse problems: each one ends up as a failed Result, whose
     * exception is printed and logged before returning.
     */
    suspend fun readBaseInfo(device: BleDevice): Result<BaseInfo> {
        val fileResult = runCatching {
            FileReadHelper.readFile("wifi", "base_info.txt", device)
        }

        var result: Result<BaseInfo> = if (fileResult.isSuccess) {
            runCatching {
                // readFile yields a file path and an emptiness flag; an empty file fails the
                // Result with IllegalArgumentException.
                val (file, isEmpty) = fileResult.getOrThrow()
                require(!isEmpty) { "base_info.txt is empty" }
                val content = File(file).readText()
                val baseInfo = if (content.isNotBlank()) {
                    // Malformed JSON is swallowed and becomes null, just like blank content.
                    try {
                        MoshiHelper.getMoshi().adapter(BaseInfo::class.java).fromJson(content)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } else null
                // A null baseInfo throws NullPointerException here, and a missing deviceInfo or
                // settingInfo throws IllegalArgumentException; runCatching turns each into a
                // failure.
                requireNotNull(baseInfo!!.deviceInfo)
                requireNotNull(baseInfo.settingInfo)
                baseInfo
            }
        } else {
            // Passes the file-read exception through unchanged.
            Result.failure(fileResult.exceptionOrNull()!!)
        }
        result = result.ignoreCancellation()
        result.exceptionOrNull()?.run {
            printStackTrace()
            LogHelper.loge(TAG, "readBaseInfo failed:${message}")
        }
        return result
    }

    /**
     * Calls init before syncInfo, then unregisterNotify. Any failure is logged and then rethrown
     * to the caller by getOrThrow.
     */
    suspend fun sync2Device(device: BleDevice, info: SyncInfo) {
        runCatching {
            UpdateDeviceProfileUseCase(repo, device).also {
                it.init()
                it.syncInfo(device, info)
                it.unregisterNotify()
            }
        }.ignoreCancellation().onFailure {
            it.printStackTrace()
            LogHelper.loge(TAG, "sync2Device ${info} failed:${it.message}")
        }.getOrThrow()
    }

    fun syncUnifiedInfo(bleDevice: BleDevice): Flow<SyncUnifiedInfoUseCase.State> = SyncUnifiedInfoUseCase(repo, bleDevice).invoke()
}

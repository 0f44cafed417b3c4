package com.oblebex.rider.usecase

import com.oblebex.rider.entity.SettingInfo
import com.oblebex.rider.entity.UserInfo
import com.oblebex.rider.model.SyncInfo

/**
 * Compares the rider settings on the device with the account's profile: what the account lacks is taken from the
 * device (remote), and what the account has and the device holds otherwise goes to the device (device).
 */
class CompareUserProfileUseCase(private val info: SettingInfo, private val userInfo: UserInfo?) {

    data class CompareResult(val remote: SyncInfo?, val device: SyncInfo?)

    suspend operator fun invoke(): CompareResult {
        val deviceGender = SyncInfo.Gender.entries.getOrNull(info.gender)
        val gender = pick(deviceGender, userInfo?.sex?.toIntOrNull()?.let { SyncInfo.Gender.entries.getOrNull(it) })
        val height = pick(info.height.takeIf { it > 0 }, userInfo?.height?.takeIf { it > 0 })
        val weight = pick(info.weight.takeIf { it > 0f }, userInfo?.weight?.takeIf { it > 0f })
        val ftp = pick(info.ftp.takeIf { it > 0 }, userInfo?.ftp?.takeIf { it > 0 })
        val mhr = pick(info.mhr.takeIf { it > 0 }, userInfo?.mhr?.takeIf { it > 0 })
        val birth = pick(info.birth.takeIf { it.isNotEmpty() }, userInfo?.birthday?.takeIf { it.isNotEmpty() })
        val remote = SyncInfo(gender.first, height.first, weight.first, ftp.first, mhr.first, birth.first?.let { SyncInfo.Birth(it) })
        val device = SyncInfo(gender.second, height.second, weight.second, ftp.second, mhr.second, birth.second?.let { SyncInfo.Birth(it) })
        return CompareResult(remote.takeIf { it != SyncInfo() }, device.takeIf { it != SyncInfo() })
    }

    /** (the device's value for the account, the account's value for the device); at most one is set. */
    private fun <T> pick(onDevice: T?, inAccount: T?): Pair<T?, T?> = when {
        inAccount == null -> onDevice to null
        onDevice != inAccount -> null to inAccount
        else -> null to null
    }
}

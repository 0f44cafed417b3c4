/*
 * Wraps the device-version DAO from AppDatabase.instance. Reads and inserts return Singles passed
 * through applyUI, while the version check runs synchronously on the caller's thread.
 */
package com.oblebex.rider.repo

import com.oblebex.rider.base.IRepo
import com.oblebex.rider.entity.DeviceVersion
import com.oblebex.rider.repo.local.db.AppDatabase
import com.tlz.andbase.applyUI

import io.reactivex.Single

class LocalDataRepo : IRepo {
    /**
     * Resolved on first use, so the database is not touched until a query runs.
     */
    private val deviceVersionDao by lazy {
        AppDatabase.instance.deviceVersionDao()
    }

    fun getDeviceVersion(deviceId: Int): Single<DeviceVersion> {
        return Single.create<DeviceVersion> {emitter ->
            deviceVersionDao.getDeviceById(deviceId)?.let {
                emitter.onSuccess(it)
            } ?:emitter.onError(IllegalStateException("can not find device version data"))
        }.applyUI()
    }

    fun insertDeviceVersion(device: DeviceVersion): Single<Long> {
        return deviceVersionDao.insertData(device).applyUI()
    }

    /**
     * Returns the DAO's integer result directly, without wrapping.
     */
    fun isNewVersionDevice(deviceId: Int, version: Int): Int {
        return deviceVersionDao.checkVersion(deviceId, version)
    }
}

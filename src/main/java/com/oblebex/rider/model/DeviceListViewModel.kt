/*
 * Drives BLE device discovery for a device list. A fixed table maps each DeviceType to a
 * DeviceTypeInfo holding the type, a display name, a regular expression and, for some types, a
 * service UUID list. searchDevice looks up the requested types and passes the matching entries to
 * the repository search. Found devices and the end of the search come back through two LiveData
 * fields rather than return values. stopSearch forwards to the same lazily created repository.
 */
package com.oblebex.rider.model

import androidx.core.util.Consumer
import com.oblebex.rider.base.BaseViewModel
import com.oblebex.rider.base.RepositoryFactory
import com.oblebex.rider.base.livedata.UnPeekLiveData
import com.oblebex.rider.entity.Device
import com.oblebex.rider.entity.DeviceTypeInfo
import com.oblebex.rider.repo.BLERepo
import com.oblebex.rider.repo.BleConfig

class DeviceListViewModel : BaseViewModel() {
    private val repo: BLERepo by lazy { RepositoryFactory.getRepository(BLERepo::class.java) }

    val searchedDevice: UnPeekLiveData<Device> = UnPeekLiveData<Device>()
    val searchComplete: UnPeekLiveData<Boolean> = UnPeekLiveData<Boolean>()

    /**
     * Built once on first lookup. For example, "^(M1_.{4})" accepts a name such as "M1_AB12",
     * meaning "M1_" followed by four characters. M1 and ROCK_M1 share this exact pattern.
     */
    private val mDeviceTypeMap: HashMap<DeviceType, DeviceTypeInfo> by lazy {
        HashMap<DeviceType, DeviceTypeInfo>().apply {
            put(DeviceType.M1, DeviceTypeInfo(DeviceType.M1,"M1", "^(M1_.{4})"))
            put(DeviceType.ROCK_M1, DeviceTypeInfo(DeviceType.ROCK_M1, "ROCK-M1", "^(M1_.{4})"))
            put(DeviceType.M2, DeviceTypeInfo(DeviceType.M2, "M2", "^(M2_.{4})"))
            // The "M3_DFU x.y.z" alternative also appears in the M1PRO pattern, so such a name
            // fits both types.
            put(DeviceType.M3, DeviceTypeInfo(DeviceType.M3, "M3", "^(OBLEBEX M3 .{5}|M3_DFU \\d+\\.\\d+\\.\\d+)"))
            put(DeviceType.M1PRO, DeviceTypeInfo(DeviceType.M1PRO, "M1PRO", "^(ROCKBROS M1PRO .{5}|M3_DFU \\d+\\.\\d+\\.\\d+|M1PRO_DFU \\d+\\.\\d+\\.\\d+)"))
            put(DeviceType.M5,  DeviceTypeInfo(DeviceType.M5, "M5","^(OBLEBEX M5 .{5})"))
            put(DeviceType.M7,  DeviceTypeInfo(DeviceType.M7,"M7","^(OBLEBEX M7 .{5})"))
            // These entries add the ride-station service UUID alongside the name pattern.
            put(DeviceType.T1,  DeviceTypeInfo(DeviceType.T1, "T1","T1(.*)", arrayListOf(BleConfig.UUID_SERVICE_RIDE_STATION)))
            put(DeviceType.T2,  DeviceTypeInfo(DeviceType.T2,"T2","T2(.*)", arrayListOf(BleConfig.UUID_SERVICE_RIDE_STATION)))
            put(DeviceType.T3,  DeviceTypeInfo(DeviceType.T3,"T3","T3(.*)", arrayListOf(BleConfig.UUID_SERVICE_RIDE_STATION)))
            put(DeviceType.T7,  DeviceTypeInfo(DeviceType.T7,"T7","T7(.*)", arrayListOf(BleConfig.UUID_SERVICE_RIDE_STATION)))
            put(DeviceType.T20,  DeviceTypeInfo(DeviceType.T20,"T20","T20(.*)", arrayListOf(BleConfig.UUID_SERVICE_RIDE_STATION)))
            // ".*" accepts any name, so this type is told apart only by its service UUID list;
            // HeartRateBelt does the same with the heart-rate service.
            put(DeviceType.RideStation,  DeviceTypeInfo(DeviceType.RideStation,"RideStation",".*", arrayListOf(BleConfig.UUID_SERVICE_RIDE_STATION)))
            put(DeviceType.H1, DeviceTypeInfo(DeviceType.H1,"H1","H1(.*)"))
            put(DeviceType.H2, DeviceTypeInfo(DeviceType.H2,"H2","H2(.*)"))
            put(DeviceType.HeartRateBelt, DeviceTypeInfo(DeviceType.HeartRateBelt,"HeartRateBelt",".*", arrayListOf(BleConfig.UUID_SERVICE_HEART_RATE)))
            // Accepts "P6 123", "CYCPLUS P6 123" or "P6_DFU 1.2.3"; the trailing $ rejects extra
            // text.
            put(DeviceType.P6, DeviceTypeInfo(DeviceType.P6,"P6","^((CYCPLUS\\s+)?P6\\s+\\d+|P6_DFU\\s+\\d+\\.\\d+\\.\\d+)$"))
            // Requires a trailing R, e.g. "CYCPLUS P2 45R" or "P2 45R".
            put(DeviceType.P2, DeviceTypeInfo(DeviceType.P2,"P2","^(CYCPLUS\\s+)?P2\\s+\\d+R$"))
        }
    }

    fun getDeviceTypeInfo(deviceType: DeviceType): DeviceTypeInfo? {
        return mDeviceTypeMap[deviceType]
    }

    /**
     * mapNotNull skips any type without a table entry, so the search gets only known models.
     */
    fun searchDevice(deviceTypeList: List<DeviceType>) {
        val modelList = deviceTypeList.mapNotNull { getDeviceTypeInfo(it) }
        // Uses postValue so the callbacks may fire off the main thread; completion always posts
        // true.
        repo.searchDevice(
            list = modelList,
            onSearch = Consumer { device -> searchedDevice.postValue(device) },
            onSearchFinished = Consumer {_ -> searchComplete.postValue(true)})
    }

    fun stopSearch() {
        repo.stopSearch()
    }
}

/*
 * Tracks the connected bike computer's battery and firmware for the screens through LiveData, and
 * drives an upgrade. readBattery and readVersion remember the device they were given, and openDfu
 * later targets that device. readVersion chains a Bluetooth read of the version string into a
 * server check, and offer fills avFileSoftware, softwareFileSize and softwareVersionInfo from it.
 * downloadFile stores the release under the firmware folder, and upgrade sends that path to the
 * device, posting the outcome to upgradeState. startWifiUpgrade instead writes a JSON command
 * frame and waits for the device's reply on the UART notifications.
 */
package com.oblebex.rider.model.devices

import androidx.core.util.Consumer
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.leancloud.AVFile
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.base.RepositoryFactory
import com.oblebex.rider.base.livedata.UnPeekLiveData
import com.oblebex.rider.entity.DeviceTypeInfo
import com.oblebex.rider.entity.FirmwareVersion
import com.oblebex.rider.repo.BLERepo
import com.oblebex.rider.repo.BleConfig
import com.oblebex.rider.repo.DeviceRepo
import com.oblebex.rider.utils.FileSendHelper
import com.oblebex.rider.utils.P6Helper
import com.oblebex.rider.utils.ProtocolHelper
import com.oblebex.rider.utils.VersionHelper
import java.io.File
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * The connected bike computer's battery and firmware: its versions, the newest release and its beta channel from the
 * server, and the upgrade (the file downloaded, then sent to the device over Bluetooth or fetched by it over Wi-Fi).
 */
class M1ViewModel : ViewModel() {
    private val repo = RepositoryFactory.getRepository(BLERepo::class.java)
    private val deviceRepo = RepositoryFactory.getRepository(DeviceRepo::class.java)
    /**
     * The last device passed to readBattery or readVersion. openDfu does nothing while it is null,
     * and startFirmwareUpgrade reuses it only when its MAC equals the given address.
     */
    private var device: BleDevice? = null
    /**
     * Gates upgradeProgress: send progress is posted only between registerDfuListener and
     * unRegisterDfuListener, while the final UpgradeResult is posted either way.
     */
    private var dfuListening = false

    /** Percent left; -1 when unknown. */
    val battery = MutableLiveData<Int?>()
    val softwareVersion = UnPeekLiveData<String>()
    val betaGroupType = UnPeekLiveData<Int>()
    val newSoftwareVersion = UnPeekLiveData<String>()
    /**
     * downloadFile sets this to 0 when it starts and to 100 on success; no values in between are
     * posted here.
     */
    val downloadProgress = MutableLiveData<Int>()
    val upgradeProgress = MutableLiveData<Int>()
    val upgradeState = MutableLiveData<UpgradeResult>()
    val updateSettingResult = MutableLiveData<Boolean>()
    val downloadSettingFileStatus = MutableLiveData<Boolean>()

    /** The newest release's file, size and notes, once the server has a version newer than the device's. */
    var avFileSoftware: AVFile? = null
    var softwareFileSize = 0L
    var softwareVersionInfo: String? = null

    /**
     * Suspends until the read answers. The value is one unsigned byte (see
     * BLERepo.readCharacterData), and a failed read resumes with -1, so the caller is never left
     * waiting. It also records device for openDfu.
     */
    suspend fun readBattery(device: BleDevice) {
        this.device = device
        battery.value = suspendCancellableCoroutine { continuation ->
            repo.readCharacterData(
                BleConfig.UUID_CHARACTER_DEVICE_BATTERY_LEVEL, BleConfig.UUID_SERVICE_DEVICE_BATTERY, device,
                Consumer { continuation.resume(it) }, Consumer { continuation.resume(-1) },
            )
        }
    }

    /** Reads the firmware version, then asks the server for a newer release and the beta channel. */
    fun readVersion(device: BleDevice, type: DeviceTypeInfo, onVersion: (String) -> Unit) {
        this.device = device
        // The failure callback is empty, so a failed version read leaves softwareVersion unchanged
        // and never calls onVersion.
        readString(device, BleConfig.UUID_CHARACTER_DEVICE_INFO_SOFTWARE_VERSION, {}) { version ->
            softwareVersion.value = version
            viewModelScope.launch {
                // Each server step has its own runCatching, so a failed release check does not
                // stop the beta lookup. onVersion gets the device's version whatever the server
                // answered.
                runCatching { checkNewVersion(type, version) }
                // A device with no name is looked up by an empty name; getBetaGroup yields 0 when
                // the server gives no group.
                runCatching { deviceRepo.getBetaGroup(device.name.orEmpty()) }.onSuccess { betaGroupType.value = it }
                onVersion(version)
            }
        }
    }

    fun readHardWareVersion(device: BleDevice, onSuccess: (String) -> Unit, onFail: () -> Unit) =
        readString(device, BleConfig.UUID_CHARACTER_DEVICE_INFO_HARDWARE_VERSION, onFail, onSuccess)

    private fun readString(device: BleDevice, charUuid: String, onFail: () -> Unit, onSuccess: (String) -> Unit) {
        // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
        repo.readCharacterBytes(charUuid, BleConfig.UUID_SERVICE_DEVICE_INFO, device, Consumer { onSuccess(String(it)) }, Consumer { onFail() })
    }

    /** Whether the server has a release newer than [current]; if so it becomes the one offered. */
    suspend fun checkNewVersion(type: DeviceTypeInfo, current: String): Boolean {
        // A null answer from the server gives false. Request exceptions propagate to the caller;
        // readVersion catches them.
        val latest = deviceRepo.getLatestFirmware(type.deviceTypeName, "") ?: return false
        // Only a release that VersionHelper.isNewer ranks above the device's version is offered.
        // Otherwise any previously offered fields stay as they were.
        if (!VersionHelper.isNewer(latest.version, current)) return false
        offer(latest)
        return true
    }

    /**
     * The three plain fields are set before newSoftwareVersion is posted, so observers of the
     * version already find the file, size and notes.
     */
    private fun offer(release: FirmwareVersion) {
        avFileSoftware = AVFile(release.name, release.url)
        softwareFileSize = release.fileSize
        softwareVersionInfo = release.updateContent
        newSoftwareVersion.value = release.version
    }

    fun downloadFile(avFile: AVFile?, onSuccess: (String) -> Unit, onFail: () -> Unit) {
        // With no file, or a file without a URL, this fails at once and leaves downloadProgress
        // untouched.
        val url = avFile?.url ?: return onFail()
        // The file keeps the release's name under the firmware subfolder of BASE_DIR_PATH. A file
        // already there with that name is overwritten by the download.
        val path = File(BleConfig.BASE_DIR_PATH, "firmware/${avFile.name}").absolutePath
        downloadProgress.value = 0
        // The null lifecycle runs the download in DeviceRepo's app-wide scope, so it goes on after
        // the calling screen is gone.
        deviceRepo.downloadFitFile(null, url, path, {
            downloadProgress.value = 100
            onSuccess(path)
        }, { onFail() })
    }

    fun startM5Upgrade(device: BleDevice, path: String) = upgrade(device, path)

    /**
     * When the remembered device has another address, or none is remembered, a BleDevice is built
     * from the address alone, with no name.
     */
    fun startFirmwareUpgrade(path: String, address: String) = upgrade(device?.takeIf { it.mac == address } ?: BleDevice(null, address, 0), path)

    /** Sends the firmware file to the device, which installs it. */
    private fun upgrade(device: BleDevice, path: String) {
        viewModelScope.launch {
            // runCatching turns any failure of the send into UPGRADE_FAIL, with the exception's
            // message as the error. On success the error is null.
            val result = runCatching { FileSendHelper.sendFile(path, device) { if (dfuListening) upgradeProgress.value = it } }
            upgradeState.value = UpgradeResult(device.mac, if (result.isSuccess) UPGRADE_SUCCESS else UPGRADE_FAIL, result.exceptionOrNull()?.message)
        }
    }

    /** Has the device fetch the release over its Wi-Fi (frame A5 with the file's address, size and version). */
    suspend fun startWifiUpgrade(device: BleDevice, url: String?, version: String, size: Long) {
        // Holds the device's verdict, true only when its reply payload is exactly the single byte
        // 1.
        val answer = CompletableDeferred<Boolean>()
        val listener = suspendCancellableCoroutine { continuation ->
            var callback: ble.NotifyCallback? = null
            callback = repo.registerNotify(
                BleConfig.UUID_CHARACTER_UART_READ_WRITE, BleConfig.UUID_SERVICE_UART, device,
                Consumer { data ->
                    ProtocolHelper.parseReceiveData(data).getOrNull()?.takeIf { it.first.toInt() and 0xFF == BleConfig.M5_ID_WIFI_UPGRADE_COMMAND }
                        ?.let { answer.complete(it.second.contentEquals(byteArrayOf(1))) }
                },
                Consumer { continuation.resume(callback!!) },
                Consumer { answer.complete(false) },
            )
        }
        try {
            // Example: version "2.0.1" and size 1048576 give
            // {"url":…,"version":"2.0.1","size":1048576} as bytes. JSONObject.put with a null url
            // leaves that key out.
            val command = JSONObject().put("url", url).put("version", version).put("size", size).toString().toByteArray()
            repo.writeCharacterData(
                BleConfig.UUID_CHARACTER_UART_READ_WRITE, BleConfig.UUID_SERVICE_UART, device,
                P6Helper.buildSendData(BleConfig.M5_ID_WIFI_UPGRADE_COMMAND, command),
            )
            // If no reply arrives within CONNECT_WIFI_TIMEOUT, withTimeout throws
            // TimeoutCancellationException. A refusal becomes an IOException. Both reach the
            // caller.
            if (!withTimeout(BleConfig.CONNECT_WIFI_TIMEOUT) { answer.await() }) throw IOException("the device cannot fetch the release")
        } finally {
            // Removes this listener whether the device agreed, refused or timed out, so the shared
            // UART notification can stop once no other listener remains.
            repo.unregisterNotify(BleConfig.UUID_CHARACTER_UART_READ_WRITE, device, listener)
        }
    }

    /** Restarts the device into its firmware loader (frame DF). */
    fun openDfu() {
        val target = device ?: return
        // The frame is ID_DFU with an empty payload. It is written with no callbacks, so nothing
        // reports whether the write went through.
        repo.writeCharacterData(BleConfig.UUID_CHARACTER_UART_READ_WRITE, BleConfig.UUID_SERVICE_UART, target, P6Helper.buildSendData(ID_DFU, byteArrayOf()))
    }

    fun registerDfuListener() {
        dfuListening = true
    }

    fun unRegisterDfuListener() {
        dfuListening = false
    }

    fun clearData() {
        // -1 is the battery's unknown value. The offered release's file, size and notes are
        // dropped, but newSoftwareVersion keeps its last value.
        battery.value = -1
        avFileSoftware = null
        softwareFileSize = 0
        softwareVersionInfo = null
    }

    fun clearSoftVersion() {
        softwareVersion.value = ""
    }

    fun clearBetaType() {
        betaGroupType.value = 0
    }

    companion object {
        /**
         * The values carried in UpgradeResult.state.
         */
        const val UPGRADE_SUCCESS = 1
        const val UPGRADE_FAIL = 2
        private const val ID_DFU = 0xDF
    }
}

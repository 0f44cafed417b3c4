package com.oblebex.rider.ui.fragment

import android.annotation.SuppressLint
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.clj.fastble.data.BleDevice
import com.oblebex.rider.R.drawable
import com.oblebex.rider.base.BaseBindingFragment
import com.oblebex.rider.databinding.FragmentDeviceDetailBinding
import com.oblebex.rider.entity.Device
import com.oblebex.rider.extensions.visible
import com.oblebex.rider.extensions.visibleGone
import com.oblebex.rider.lib_sdk_base.R.string
import com.oblebex.rider.lib_sdk_base.R.style
import com.oblebex.rider.model.AppGlobalValue
import com.oblebex.rider.model.GlobalViewModel
import com.oblebex.rider.ui.dialog.BaseCommonDialog
import com.oblebex.rider.utils.FileUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume

class DeviceDetailFragment : BaseBindingFragment<FragmentDeviceDetailBinding>() {

    internal fun onSyncUnifiedInfoDenied(dialog: BaseCommonDialog) {
        dialog.icon(drawable.ic_sync_unified_info_failed)
        dialog.title(getString(string.wifi_connect_fail))
        dialog.subTitle(getString(string.stopwatch_denied_connect), style.BaseCommonDialog_SubTitle_Failed)
        dialog.negativeBtn(null)
        dialog.positiveBtn(getString(string.i_known))
    }

    internal fun onSyncUnifiedInfoFailed(device: Device) {
        mGlobalViewModel.disconnectDevice(device)
    }

    /**
     * The regex needs at least two capture groups: the first is read as the type and the second as
     * the version. Null, empty or non-matching text gives null.
     */
    private fun parseDeviceAndVersion(regex: Regex, text: String?): Pair<String, String>? {
        if (text.isNullOrEmpty()) return null
        val matchResult = regex.find(text) ?: return null
        val (type, version) = matchResult.destructured
        return type to version
    }

    @SuppressLint("SetTextI18n")
    private fun refreshDeviceMenu() {
        if (mGlobalViewModel.isSupportANTListAndSetting()) {
            mBinding.llNewFeature.visible()
        } else {
            mBinding.llNewFeature.visibleGone()
        }
        // These views start hidden so each branch below shows only its own items.
        mBinding.tvStorage.visibleGone()
        mBinding.timeDivider.visibleGone()
        mBinding.tvTime.visibleGone()

        if (mGlobalViewModel.isM5M7Type()) {
            mBinding.llMenu.visible()
            mBinding.llMenu2.visible()

            if (mGlobalViewModel.isM7Type()) {
                mBinding.tvMenuPageConfig.visibleGone()
            }
            mBinding.llWifi.visible()
            mBinding.llRecord.visibleGone()

            var ic_device_wifi = drawable.ic_device_wifi_disconnect
            var ts_thumb_storage = "--"
            var ts_total_storage = "--"

            // Without base info the storage stays "--", the Wi-Fi icon stays disconnected and the
            // battery view is left as it was.
            AppGlobalValue.m5BaseInfo?.let {
                if (it.deviceInfo.wifi_name.isNotEmpty()) ic_device_wifi = drawable.ic_device_wifi_connect
                ts_thumb_storage = FileUtil.formatFileSize(it.deviceInfo.space)
                ts_total_storage = FileUtil.formatFileSize(it.deviceInfo.total_space)
                mBinding.batteryView.setBattery(it.deviceInfo.bat)
            }
            // The state falls back to charge 0 and an empty Wi-Fi name when no base info is
            // present.
            mGlobalViewModel.chargeState = AppGlobalValue.m5BaseInfo?.deviceInfo?.charge ?: 0
            mGlobalViewModel.wifiNameState = AppGlobalValue.m5BaseInfo?.deviceInfo?.wifi_name ?: ""

            setStorage(ts_thumb_storage, ts_total_storage)
            mBinding.tvStorage.visible()
            mBinding.tvDeviceName.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, ic_device_wifi, 0
            )
            mBinding.tvShareLog.visible()
        } else {
            mBinding.llMenu.visibleGone()
            mBinding.llMenu2.visibleGone()
            mBinding.llWifi.visibleGone()
            mBinding.llRecord.visible()
            mBinding.tvDeviceName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            mBinding.tvShareLog.visibleGone()

            if (mGlobalViewModel.isPowerMeter()) {
                setStorage("--", "4M")
                mBinding.tvStorage.visible()
                mBinding.tvTime.text = "--:--:--"
                mBinding.timeDivider.visible()
                mBinding.tvTime.visible()
            }
        }
    }

    internal suspend fun requireDevice(): BleDevice {
        // Waits at most 500 ms. If a fit sync is running and never reports finished, the caller
        // gets a TimeoutCancellationException instead of hanging.
        return withTimeout(500) {
            suspendCancellableCoroutine { cont ->
                val device = mGlobalViewModel.mStopWatchDevice.value?.device
                // check device connected|support
                if (!mGlobalViewModel.stopWatchConnected() || device == null) {
                    // Throwing inside the block fails the suspended call, so the caller sees these
                    // IllegalStateExceptions directly.
                    throw IllegalStateException("device not connected")
                }
                if (!mGlobalViewModel.isM5M7Type()) {
                    throw IllegalStateException("device not support")
                }

                // check is syncing fit
                if (mGlobalViewModel.isSyncingFit()) {
                    mGlobalViewModel.pauseSyncFitFiles(object : GlobalViewModel.RequireDeviceCallback {
                        override fun onDeviceSyncFitFinished() {
                            // After a timeout the continuation is no longer active, so this check
                            // stops a late resume once the timeout has fired.
                            if (cont.isActive) cont.resume(device)
                        }

                        // These callbacks do not resume, so a connection failure or disconnect
                        // here ends only by the timeout.
                        override fun onConnectionFail() {}
                        override fun onDisconnect() {}
                    })
                } else {
                    cont.resume(device)
                }
            }
        }
    }

    private fun reset() {
        hideRecordSyncAnimation()
        // This is cleared before refreshDeviceMenu so the menu redraws with placeholder storage
        // and the disconnected Wi-Fi icon.
        AppGlobalValue.m5BaseInfo = null
        mGlobalViewModel.resetDeviceStorageState()
        mGlobalViewModel.wifiNameState = ""
        refreshDeviceMenu()
        mBinding.llPositionSync.visibility = View.GONE
        mGlobalViewModel.clearFitRecords()
        mBinding.newVersionNotice.visibleGone()
        mDeviceViewModel.clearSoftVersion()
        mDeviceViewModel.clearBetaType()
    }

    internal fun resumeAfterVersionUpgrade(betaType: String?) {
        // afterCheckEphemeris runs on both paths. When ephemeris is supported, it runs after
        // handleEphemeris.
        if (mGlobalViewModel.isSupportEphemeris(betaType)) {
            handleEphemeris()
            afterCheckEphemeris()
        } else {
            afterCheckEphemeris()
        }
    }

    internal fun resumeSyncFit() {
        mGlobalViewModel.resumeSyncFitFiles()
    }

    private fun sendWifiUpgrade(
        info: RemoteVersionInfo,
        stopWatchHardwareVersion: String? = null
    ) {
        // Does nothing when no bike computer is connected. The launch is tied to the view
        // lifecycle, so it is cancelled when the view is destroyed.
        mGlobalViewModel.connectedBikeComputer?.let { connectedDevice ->
            viewLifecycleOwner.lifecycleScope.launch {
                withLoadingResult {
                    sendWifiUpgradeBlock(info, connectedDevice, this@DeviceDetailFragment, stopWatchHardwareVersion)

                }.onFailure {
                    handleSendWifiCommandFail(stopWatchHardwareVersion)
                }
            }
        }
    }
}

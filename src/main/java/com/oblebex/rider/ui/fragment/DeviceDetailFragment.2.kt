package com.oblebex.rider.ui.fragment

import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.oblebex.rider.base.BaseBindingActivity
import com.oblebex.rider.base.BaseBindingFragment
import com.oblebex.rider.databinding.FragmentDeviceDetailBinding
import com.oblebex.rider.entity.LatLong
import com.oblebex.rider.entity.event.M5InitFinishEvent
import com.oblebex.rider.extensions.ResUtil
import com.oblebex.rider.extensions.className
import com.oblebex.rider.extensions.viewLifecycleScope
import com.oblebex.rider.extensions.visibleGone
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.model.AppGlobalValue
import com.oblebex.rider.model.DeviceDetailViewModel
import com.oblebex.rider.model.GlobalValue
import com.oblebex.rider.model.devices.UpgradeResult
import com.oblebex.rider.ui.activity.OfflineMapActivity
import com.oblebex.rider.ui.dialog.EphemerisUpdateDialog
import com.oblebex.rider.ui.dialog.FirmwareUpgradeDialog
import com.oblebex.rider.utils.LocationHelper
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.P6Helper
import com.oblebex.rider.utils.ToastUtil
import com.tlz.andbase.post
import java.util.concurrent.CancellationException
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.launch

class DeviceDetailFragment : BaseBindingFragment<FragmentDeviceDetailBinding>(){

    companion object {
        @JvmStatic
        fun newInstance(): DeviceDetailFragment {
            return DeviceDetailFragment()
        }
    }

    private var upgradeDialog: FirmwareUpgradeDialog? = null

    var mEphemerisUpdateDialog: EphemerisUpdateDialog? = null

    private val viewModel: DeviceDetailViewModel by lazy {
        getViewModel<DeviceDetailViewModel>()
    }

    private fun handleDFUUpgradeSucceed(s: UpgradeResult) {
        // Reconnection runs 2000 ms after the success result, not at once.
        mBinding.root.postDelayed({
            //自动重连设备
            upgradeDialog?.dismiss()
            // The dialog is dismissed before this check, so it still closes when no device is
            // stored. Reconnecting then just stops.
            val device = mGlobalViewModel.mStopWatchDevice.value?:return@postDelayed
            LogHelper.logd(className, "upgrade firmware success: ${s.address}")
            mGlobalViewModel.connectDevice(device, true)
        }, 2000)

    }

    private fun handleEphemeris() {
        // Time sync needs a connected bike computer, but the GNSS query below runs either way.
        mGlobalViewModel.getConnectedBikeComputer()?.let {
            mGlobalViewModel.syncTime(it)
        }
        // The order matters: isHour is checked first, so hour-based info stays blank whatever
        // remainDay holds. Otherwise a negative remainDay shows blank, 0 shows expired, and 3
        // shows valid for 3 days.
        mGlobalViewModel.getGNSSInfo({ gnssInfo ->
            // Shows how long the ephemeris data stays valid
            when {
                gnssInfo.isHour -> mBinding.tvUpdateTime.text = ""
                gnssInfo.remainDay < 0 -> mBinding.tvUpdateTime.text = ""
                gnssInfo.remainDay == 0 -> mBinding.tvUpdateTime.text = getString(R.string.expired)
                else -> mBinding.tvUpdateTime.text =
                    getString(R.string.unit_valid_for_days, gnssInfo.remainDay)
            }
        }, { })
    }

    private fun handleMenuOfflineMap() {
        lifecycleScope.launch {
            try{
                // A permission failure or a result that is not a LatLong throws here. It is only
                // logged, and no screen or dialog opens.
                val location =
                    LocationHelper.checkLocationPermission(
                        requireActivity() as BaseBindingActivity<*>
                    ) as LatLong

                // Offline maps need the device to be on Wi-Fi; unknown state counts as disconnected
                val deviceWifiIsConnected = AppGlobalValue.m5BaseInfo?.deviceInfo?.isWifiConnected == true

                if (deviceWifiIsConnected) {
                    OfflineMapActivity.startActivity(
                        requireActivity(),
                        location.longitude,
                        location.latitude
                    )
                } else {
                    showDeviceWifiDisconnectedDialog()
                }
            }catch (ex: Exception){
                LogHelper.loge("DeviceDetailFragment", "handleMenuOfflineMap location fail:${Log.getStackTraceString(ex)}")
            }
        }
    }

    private fun handleM5Init() {
        val device = mGlobalViewModel.mStopWatchDevice.value?:return
        val bleDevice = device.device?:return

        viewLifecycleScope.launch {
            try {
                // Each emission repeats the connected status, event, toast and record fetch.
                viewModel.syncUnifiedInfo(bleDevice).collect {
                    handleM5InitFinished()
                }
            } catch (e: CancellationException) {
                LogHelper.logd("DeviceDetailFragment", "syncUnifiedInfo canceled "+ e.message)
            } catch (e: Exception) {
                LogHelper.loge("DeviceDetailFragment", "syncUnifiedInfo failed "+e.message)
                e.printStackTrace()
            }
        }

    }

    internal fun handleM5InitFinished() {
        val connectedBikeComputer = mGlobalViewModel.getConnectedBikeComputer()
        if(connectedBikeComputer != null) {
            showConnectedStatus()
            post(M5InitFinishEvent())
            ToastUtil.showShortSucceed(ResUtil.getString(R.string.common_connect_succeed))
            fetchFitRecordsFromDevice()
        }
    }

    private fun handleP6Init() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Returning here, before showLoadingDialog, means no loading dialog appears when there
            // is no device.
            val device = mGlobalViewModel.mStopWatchDevice.value?:return@launch
            val bleDevice = device.device?:return@launch
            try {
                showLoadingDialog()
                mGlobalViewModel.registerReport()
                P6Helper.initP6(bleDevice)
            }catch (ex: Exception){
                LogHelper.loge("DeviceDetailFragment", "P6Helper initP6 fail :${Log.getStackTraceString(ex)}")
            }finally {
                hideLoadingDialog()
                GlobalValue.autoSyncEnable = false
                fetchFitRecordsFromDevice()
            }
        }


    }

    internal fun handleSendWifiCommandFail(deviceId: String) {
        val wifi_fail = getString(R.string.res_update_wifi_fail)
        ToastUtil.showShortFail(wifi_fail)
        // The upgrade flow carries on after the failure toast.
        afterVersionUpgrade(deviceId)
    }

    private fun hideEphemerisUpdateDialog() {
        mEphemerisUpdateDialog?.dismiss()
        // Clearing the reference makes repeated hides do nothing.
        mEphemerisUpdateDialog = null
    }

    private fun hideNewVersionNotice() {
        mBinding.newVersionNotice.visibleGone()
    }

    private fun hideRecordSyncAnimation() {
        mBinding.ivRecordLoading.apply {
            stopRotateAnimation(this)
            visibleGone()
        }
    }

}

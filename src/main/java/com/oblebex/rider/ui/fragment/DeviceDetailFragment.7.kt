package com.oblebex.rider.ui.fragment

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Build
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope
import cn.leancloud.AVFile
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseBindingFragment
import com.oblebex.rider.databinding.FragmentDeviceDetailBinding
import com.oblebex.rider.ui.activity.WifiListActivity
import com.oblebex.rider.ui.dialog.BaseCommonDialog
import com.oblebex.rider.ui.dialog.FirmwareUpgradeDialog
import com.oblebex.rider.ui.dialog.WifiDisconnectDialog
import com.oblebex.rider.usecase.CompareUserProfileUseCase
import com.oblebex.rider.utils.AppInfoUtil
import com.oblebex.rider.utils.IntentUtil
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.ToastUtil
import com.oblebex.rider.utils.VersionHelper
import com.oblebex.rider.extensions.visible
import kotlinx.coroutines.launch

class DeviceDetailFragment : BaseBindingFragment<FragmentDeviceDetailBinding>() {
    companion object {
        @JvmStatic
        fun newInstance(): DeviceDetailFragment {
            return DeviceDetailFragment()
        }
    }


    private var upgradeDialog: FirmwareUpgradeDialog? = null
    private lateinit var wifiListLauncher: ActivityResultLauncher<Intent>

    private var rotateAnimator: ObjectAnimator? = null


    private fun showSyncDialog(result: CompareUserProfileUseCase.CompareResult) {


        BaseCommonDialog.create(requireContext())
            .title(R.string.sync_user_profile_title)
            .subTitle(R.string.sync_user_profile_tips)
            .negativeBtn(R.string.btn_cancel)
            .positiveBtn(R.string.sync, click = {
                startSyncCompareResult(result)
            }).show()

    }


    /**
     * @param func： 升级弹出框中点击确定按钮时的回调
     */
    private fun showUpgradeDialog(
        hardwareVersion: String? = null,
        remoteVersionInfo: RemoteVersionInfo = getRemoteVersionInfo(mDeviceViewModel),
        updateDescription: String? = mDeviceViewModel.softwareVersionInfo,
        func: (() -> Unit)? = null
    ) {

        // P2 devices never see the firmware dialog; they are sent to the separate app flow and
        // this method stops here.
        if (mGlobalViewModel.isP2Type()) {
            showP2UpgradeDialog(hardwareVersion)
            return
        }

        // An unknown software version is passed as an empty string rather than null.
        val currentVersion = VersionHelper.getShowVersionName(
            mGlobalViewModel.mStopWatchDevice.value!!.deviceType.type.value,
            mDeviceViewModel.softwareVersion.value ?: ""
        )
        // Read once so the dialog flag and the OK branch agree. The fifth argument is true only
        // for devices that are not M5/M7.
        val isM5M7Device = mGlobalViewModel.isM5M7Type()
        upgradeDialog = FirmwareUpgradeDialog(
            requireContext(),
            remoteVersionInfo.versionNum,
            currentVersion,
            updateDescription,
            !isM5M7Device,
            cancel = {
                LogHelper.logd("DeviceDetailFragment", "step4 check device upgrade end cancel upgrade")
                afterVersionUpgrade(hardwareVersion)
            },
            ok = {
                func?.invoke()
                if (isM5M7Device) {
                    // The M5/M7 upgrade runs in the view's lifecycle scope, so it is cancelled if
                    // the view is destroyed while it is suspended.
                    viewLifecycleOwner.lifecycleScope.launch {
                        showUpgradeDialogSuspend(
                            upgradeDialog = it,
                            hardwareVersion = hardwareVersion,
                            remoteVersionInfo = remoteVersionInfo
                        )
                    }
                } else {

                    // Other devices download the file first, then upgrade over BLE.
                    startBleUpgrade(remoteVersionInfo.avFile, it)
                }
            })
        upgradeDialog!!.show()

    }

    private fun startBleUpgrade(avFile: AVFile, upgradeDialog: FirmwareUpgradeDialog) {
        // The screen stays on for the download and upgrade. Each path that does not start an
        // upgrade turns it back off.
        setKeepScreenOnEnable()
        mDeviceViewModel.downloadFile(
            avFile, {
                if (mGlobalViewModel.stopWatchConnected()) {
                    // View.post runs the progress update on the UI thread, whatever thread the
                    // download callback uses.
                    mBinding.llHardwareSoftware.post {
                        upgradeDialog.setProgress(10)
                    }

                    // M5/M7 upgrades take the Bluetooth device object, while other types take only
                    // its address.
                    if (mGlobalViewModel.isM5M7Type()) {
                        mDeviceViewModel.startM5Upgrade(
                            mGlobalViewModel.mStopWatchDevice.value!!.device!!,
                            it
                        )
                    } else {
                        mDeviceViewModel.startFirmwareUpgrade(
                            it,
                            mGlobalViewModel.mStopWatchDevice.value!!.deviceAddress
                        )
                    }
                } else {
                    // The link dropped while downloading, so no upgrade is started.
                    setKeepScreenOnDisable()
                    ToastUtil.showShort(getString(R.string.common_disconnected))
                }
            },
            {
                setKeepScreenOnDisable()
                // After a download error, the dialog's callback disconnects the bike computer.
                upgradeDialog.downLoadError {
                    disconnectBikeComputer()
                }
            }
        )
    }

    private fun showPermissionExplanationDialog(acceptId: String, denyId: String) {
        BaseCommonDialog.create(requireContext())
            .title(acceptId)
            .subTitle(denyId)
            .negativeBtn(null)
            .positiveBtn(getString(R.string.permission_grant)) {
                // Android 12 (API 31) and above use their own permission check path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    DeviceDetailFragmentPermissionsDispatcher.checkPermissionStateAndroid12WithPermissionCheck(this@DeviceDetailFragment)
                }else{
                    DeviceDetailFragmentPermissionsDispatcher.checkPermissionStateWithPermissionCheck(this@DeviceDetailFragment)
                }
            }
            .show()
    }

    private fun startRotateAnimation(view: ImageView) {
        // The view turns once per second, linearly, and repeats until the animator is cancelled.
        // The field keeps the animator so it can be stopped later.
        rotateAnimator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f).apply {
            duration = 1000
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    private fun showRecordSyncAnimation() {
        mBinding.ivRecordLoading.run {
            startRotateAnimation(this)
            visible()
        }
    }

    internal fun showWifiDisconnectDialog(hardwareVersion: String?) {
        WifiDisconnectDialog(requireActivity(), hardwareVersion,
            ok = {
                viewLifecycleOwner.lifecycleScope.launch {
                    showWifiDisconnectDialogSuspend(hardwareVersion)
                }
            }).show()
    }

    internal fun showNoWifiDialog(hardwareVersion: String?) {
        BaseCommonDialog.create(requireActivity())
            .icon(R.drawable.img_info_48_green)
            .title(R.string.no_wifi)
            .subTitle(R.string.no_wifi_tip)
            .negativeBtn(R.string.btn_cancel) {
                // Cancelling still continues the post-upgrade flow.
                afterVersionUpgrade(hardwareVersion)
            }.positiveBtn(R.string.connect_wifi_title) {
                // If a Wi-Fi name is already known, the list is skipped and the flow goes on.
                // Otherwise the list opens with hardwareVersion as an extra.
                if (mGlobalViewModel.wifiNameState.value.isNotEmpty()) {
                    afterVersionUpgrade(hardwareVersion)
                } else {
                    val intent = Intent(activity, WifiListActivity::class.java)
                    intent.putExtra("hardwareVersion", hardwareVersion)
                    wifiListLauncher.launch(intent)
                }
            }.show()
    }

    /**
     * P2 设备需跳转到 oblebex app 升级
     */
    private fun showP2UpgradeDialog(hardwareVersion: String?) {
        // Every button calls afterVersionUpgrade, so the flow goes on whether or not the user
        // switches apps.
        if (AppInfoUtil.isOBLEBEXInstalled(requireActivity())) {
            BaseCommonDialog(requireContext())
                .icon(com.oblebex.rider.lib_sdk_base.R.drawable.icon_upgrade)
                .title(getString(R.string.dialog_firmware_update_title))
                .subTitle(getString(R.string.dialog_firmware_update_message))
                .positiveBtn(getString(R.string.dialog_firmware_update_open)) {
                    // The flow is continued before the other app is launched.
                    afterVersionUpgrade(hardwareVersion)
                    IntentUtil.launchApp(requireActivity(), AppInfoUtil.OBLEBEX_PKG_NAME)
                }
                .negativeBtn(getString(R.string.btn_cancel)) {
                    afterVersionUpgrade(hardwareVersion)
                }
                .show()
        } else {
            BaseCommonDialog(requireContext())
                .icon(com.oblebex.rider.lib_sdk_base.R.drawable.icon_upgrade)
                .title(getString(R.string.dialog_firmware_update_title))
                .subTitle(getString(R.string.download_oblebex_app_for_upgrade))
                .positiveBtn(getString(R.string.ok_button)) {
                    afterVersionUpgrade(hardwareVersion)
                }
                .negativeBtn(null)
                .show()
        }
    }
}

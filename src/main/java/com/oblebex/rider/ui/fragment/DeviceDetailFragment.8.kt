package com.oblebex.rider.ui.fragment

import android.animation.ObjectAnimator
import android.widget.ImageView
import cn.leancloud.AVFile
import com.oblebex.rider.base.BaseBindingFragment
import com.oblebex.rider.data.model.getDate
import com.oblebex.rider.databinding.FragmentDeviceDetailBinding
import com.oblebex.rider.entity.ConnectState
import com.oblebex.rider.entity.Device
import com.oblebex.rider.entity.DeviceTypeInfo
import com.oblebex.rider.extensions.inVisible
import com.oblebex.rider.extensions.obtainApplicationScopeViewModel
import com.oblebex.rider.extensions.visible
import com.oblebex.rider.extensions.visibleGone
import com.oblebex.rider.extensions.viewLifecycleScope
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.model.SyncInfo
import com.oblebex.rider.model.UserViewModel
import com.oblebex.rider.ui.dialog.DeviceSoftwareVersionListDialog
import com.oblebex.rider.ui.dialog.EphemerisUpdateDialog
import com.oblebex.rider.ui.model.BetaVersion
import com.oblebex.rider.usecase.CompareUserProfileUseCase
import com.oblebex.rider.utils.BleUtil
import com.oblebex.rider.utils.FileSendHelper
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.ToastUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DeviceDetailFragment : BaseBindingFragment<FragmentDeviceDetailBinding>() {

    private var rotateAnimator: ObjectAnimator? = null
    private val userViewModel by lazy {
        obtainApplicationScopeViewModel(this, UserViewModel::class.java)!!
    }
    private var mEphemerisUpdateDialog: EphemerisUpdateDialog? = null

    companion object {

        @JvmStatic
        fun newInstance(): DeviceDetailFragment {
            return DeviceDetailFragment()
        }
    }

    private fun updateDevice(device: Device) {
        mBinding.batteryView.setDeviceType(device.deviceType.type)
        // A non-blank fake name takes priority over the type's default name.
        mBinding.tvDeviceName.text = if (device.fakeDeviceName.isNullOrBlank()) {
            device.deviceType.getDeviceTypeName()
        } else {
            device.fakeDeviceName
        }
        mBinding.imgDevice.setImageResource(
            DeviceTypeInfo.getDeviceTypeDrawableByDeviceType(
                device.deviceType.type
            )
        )
        mBinding.imgShadow.setImageResource(
            DeviceTypeInfo.getShadowDrawableByDeviceType(
                device.deviceType.type
            )
        )
        updateViewByConnectStatus(device)
    }

    private fun updateViewByConnectStatus(device: Device) {
        mBinding.tvDeviceId.text = device.deviceName
        when (device.status) {
            ConnectState.CONNECTING -> {
                showConnectingStatus()
            }

            // A failed or lost connection resets the views and clears the device data held by the
            // view model.
            ConnectState.CONNECT_FAIL, ConnectState.DISCONNECTED -> {
                mBinding.imgSearchAnimation.k()
                visibleGone(mBinding.imgSearchAnimation)
                visible(mBinding.imgDeviceBg)
                inVisible(mBinding.imgLoading)
                inVisible(mBinding.tvStatus)
                visible(mBinding.tvReconnect)
                mBinding.imgDeviceBg.setImageResource(R.drawable.bg_connect_device_fail)
                mBinding.imgLoading.setAnimation(null)
                hideNewVersionNotice()
                setViewState(false)
                reset()
                mDeviceViewModel.clearData()
            }

            ConnectState.CONNECTED -> {
                // For M5/M7 types the connecting view stays shown even after the link reports
                // CONNECTED.
                if (mGlobalViewModel.isM5M7Type()) {
                    showConnectingStatus()
                } else {
                    showConnectedStatus()
                }
                reset()
                loadData()
            }

            else -> {}
        }
    }

    fun checkPermissionState() {
        // When Bluetooth is off, this only asks to turn it on and does not attempt a connection.
        if (BleUtil.isBluetoothOn()) {
            connectBleDevice()
        } else {
            mGlobalViewModel.openBluetooth()
        }
    }

    private fun tryShowBetaVersionList(): Boolean {
        // Returns false when there is no beta group or it maps to no BetaVersion. True means the
        // list dialog was shown.
        val group = mDeviceViewModel.betaGroupType.value ?: return false
        val type = BetaVersion.from(group) ?: return false
        val dialog = DeviceSoftwareVersionListDialog()
        dialog.putBetaExtra(group)
        dialog.show(parentFragmentManager, null)
        dialog.setResultListener {
            showUpgradeDialog(
                fileInfo = RemoteVersionInfo(
                    AVFile(it.name,it.url),
                    it.fileSize,
                    it.version
                ),
                result = it.updateContent
            ) {
                // Dismisses the version list after the upgrade dialog's completion callback runs.
                dialog.dismiss()
            }
        }
        return true
    }

    private fun updateEphemeris(url: String) {
        mGlobalViewModel.downloadFile(
            url,
            onSuccess = { it ->
                mEphemerisUpdateDialog?.updateProgress(10)
                val device = mGlobalViewModel.mStopWatchDevice.value?.device
                if (null != device) {
                    val callback = EphemerisSendCallback(this@DeviceDetailFragment)
                    FileSendHelper.startSend(it, device, callback)
                } else {
                    // Without a stopwatch device there is no target for the file, so the dialog
                    // reports failure.
                    mEphemerisUpdateDialog?.updateFail()
                }
            },
            onFailed = {
                mEphemerisUpdateDialog?.updateFail()
            }
        )
    }

    private suspend fun sync2Remote(parsedDeviceInfo: SyncInfo) {
        runCatching {
            userViewModel.updateUserInfo {
                // Each field keeps the current profile value when the device reported null. Gender
                // is stored as its ordinal as a string.
                copy(
                    sex = parsedDeviceInfo.gender?.ordinal?.toString() ?: this.sex,
                    height = parsedDeviceInfo.height ?: this.height,
                    weight = parsedDeviceInfo.weight ?: this.weight,
                    ftp = parsedDeviceInfo.ftp ?: this.ftp,
                    mhr = parsedDeviceInfo.mhr ?: this.mhr,
                    birthday = parsedDeviceInfo.birth?.getDate() ?: this.birthday,
                    modifyType = getModifyType(parsedDeviceInfo)
                )
            }
        }.onFailure {
            // The error is logged here and then rethrown, so the caller's runCatching still sees
            // the failure and shows the failure toast.
            LogHelper.loge("DeviceDetailFragment", "sync2Remote $parsedDeviceInfo failed:${it.message}")
        }.getOrThrow()
    }

    // Pushes the compared profile to the account and/or the device, then reloads the fit records.
    private fun startSyncCompareResult(result: CompareUserProfileUseCase.CompareResult): Job =
        viewLifecycleScope.launch {
            showLoadingDialog()
            runCatching {
                val (syncInfo2Remote, syncInfo2Device) = result
                // The account update runs before the device write. If it throws, the device sync
                // is skipped and the whole step counts as failed.
                syncInfo2Remote?.let { sync2Remote(it) }
                syncInfo2Device?.let {
                    val d = requireDevice()
                    viewModel.sync2Device(d, it)
                }
            }.onSuccess {
                ToastUtil.showShortSucceed(getString(R.string.sync_user_profile_successful))
            }.onFailure {
                ToastUtil.showShortFail(getString(R.string.sync_user_profile_failed))
            }

            // Both lines run after success or failure, because runCatching above does not let the
            // error escape the coroutine.
            hideLoadingDialog()
            fetchFitRecordsFromDevice()
        }

    private fun stopRotateAnimation(view: ImageView) {
        // Cancels and drops the animator so the next start creates a new one. The rotation is
        // reset so the image isn't left at a partial angle.
        rotateAnimator?.cancel()
        rotateAnimator = null
        view.rotation = 0f
    }
}

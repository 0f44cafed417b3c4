package com.oblebex.rider.ui.fragment

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.oblebex.rider.base.BaseBindingFragment
import com.oblebex.rider.databinding.FragmentDeviceDetailBinding
import com.oblebex.rider.entity.Device
import com.oblebex.rider.extensions.className
import com.oblebex.rider.extensions.obtainApplicationScopeViewModel
import com.oblebex.rider.extensions.visible
import com.oblebex.rider.extensions.visibleGone
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.model.GlobalViewModel
import com.oblebex.rider.model.devices.M1ViewModel
import com.oblebex.rider.ui.activity.FitRecordListActivity
import com.oblebex.rider.ui.dialog.FirmwareUpgradeDialog
import com.oblebex.rider.ui.model.BetaVersion
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.PermissionUtil
import com.oblebex.rider.utils.VersionHelper
import kotlinx.coroutines.launch

class DeviceDetailFragment : BaseBindingFragment<FragmentDeviceDetailBinding>() {

    /**
     * NONE skips locking, so this must first be read on the main thread. NewInstanceFactory scopes
     * M1ViewModel to this fragment and needs a no-arg constructor.
     */
    private val mDeviceViewModel by lazy(LazyThreadSafetyMode.NONE) { createM1ViewModel(this) }

    private val mGlobalViewModel: GlobalViewModel by lazy { createGlobalViewModel(this) }

    private var upgradeDialog: FirmwareUpgradeDialog? = null
    private var deviceEnabled: Boolean = false

    companion object {
        @JvmStatic
        fun newInstance() = DeviceDetailFragment()
    }

    private fun createM1ViewModel(fragment: DeviceDetailFragment): M1ViewModel {
        return ViewModelProvider(fragment, ViewModelProvider.NewInstanceFactory())[M1ViewModel::class.java]
    }

    private fun createGlobalViewModel(fragment: DeviceDetailFragment): GlobalViewModel {
        // Throws if the application-scope GlobalViewModel can't be obtained.
        return fragment.obtainApplicationScopeViewModel(GlobalViewModel::class.java)!!
    }

    private fun buildNeverAskAgainDialog(fragment: DeviceDetailFragment, builder: AlertDialog.Builder) {
        builder.setCancelable(false)
            .setPositiveButton(fragment.getString(R.string.permission_go_setting)) { dialog, _ ->
                dialog.cancel()
                PermissionUtil.GoToSetting(fragment.requireActivity())
            }.setNegativeButton(fragment.getString(R.string.btn_cancel)) { dialog, _ ->
                dialog.cancel()
            }
    }

    private fun buildNeverAskAgainAndroid12Dialog(fragment: DeviceDetailFragment, builder: AlertDialog.Builder) {
        builder.setCancelable(false)
            .setPositiveButton(fragment.getString(R.string.permission_go_setting)) { dialog, _ ->
                dialog.cancel()
                PermissionUtil.GoToSetting(fragment.requireActivity())
            }.setNegativeButton(fragment.getString(R.string.btn_cancel)) { dialog, _ ->
                dialog.cancel()
            }
    }

    private fun onRecordClick() {
        // deviceEnabled starts false, so clicks do nothing until it is set.
        if (deviceEnabled.not()) {
            return
        }
        val intent = Intent(requireActivity(), FitRecordListActivity::class.java)
        startActivity(intent)
    }

    // -1 means the battery level is unknown
    private fun onBatteryChanged(fragment: DeviceDetailFragment, integer: Int?) {
        // Skipping -1 leaves the view showing the last known level.
        if (integer != -1) {
            fragment.mBinding.batteryView.setBattery(integer!!)
        }
    }

    private fun onFirmwareVersionChanged(fragment: DeviceDetailFragment, version: String) {
        LogHelper.logd(fragment.className(), "firmware version : " + version)
        // An empty version gets no "v" prefix. A non-empty one is shown as "v" plus the display
        // name.
        val prefix = if (version.isEmpty()) "" else "v"
        fragment.mBinding.tvFirmwareVersion.text =
            prefix + VersionHelper.getShowVersionName((fragment.mGlobalViewModel.mStopWatchDevice.value as Device).deviceType.deviceTypeName, version)
    }

    private fun onBetaVersionChanged(fragment: DeviceDetailFragment, betaVersion: Int) {
        val beta = BetaVersion.from(betaVersion)
        fragment.mBinding.betaDivider.visibility = if (beta != null) View.VISIBLE else View.GONE
        fragment.mBinding.tvBeta.visibility = if (beta == null) View.GONE else View.VISIBLE
        // With no matching beta, both views are hidden and the text and color keep their old
        // values.
        beta ?: return
        fragment.mBinding.tvBeta.text = beta.version
        // Skipped when detached, since getColor needs a context.
        fragment.context?.apply {
            fragment.mBinding.tvBeta.setTextColor(getColor(beta.textColor))
        }
    }

    /**
     * Any change shows the notice. The version value is not read.
     */
    private fun onNewVersionNoticeChanged(fragment: DeviceDetailFragment, localVersion: String) = Unit.apply {
        fragment.mBinding.newVersionNotice.visible()
    }

    private fun onDfuProgress(fragment: DeviceDetailFragment, progress: Int) {
        fragment.upgradeDialog?.setProgress(progress)
    }

    private fun onDfuProgressRecorded(fragment: DeviceDetailFragment, progress: Int) {
        fragment.upgradeDialog?.setProgress(progress)
    }

    private fun loadData() {
        (mGlobalViewModel.mStopWatchDevice.value as? Device)?.apply {
            this.device?.apply {
                // A device advertising in DFU mode only gets the upgrade check
                val fDeviceRegex = Regex("^(M3_DFU|M1PRO_DFU|P6_DFU) (\\d+\\.\\d+\\.\\d+)")
                parseDeviceAndVersion(fDeviceRegex, e())?.apply {
                    mBinding.llRecord.visibleGone()
                    mBinding.llPositionSync.visibleGone()
                    mBinding.llNewFeature.visibleGone()
                    // The DFU path uses 0.0.0 as the current version, both on screen and in the
                    // upgrade check.
                    mDeviceViewModel.softwareVersion.value = "0.0.0"
                    lifecycleScope.launch {
                        LogHelper.logd("DeviceDetailFragment", "step4 check dfu device upgrade start")
                        val needUpdate = withLoadingResult {
                            checkDfuUpgradeNeeded(this@DeviceDetailFragment, this@apply, "0.0.0")
                        }
                        if (needUpdate.isSuccess) {
                            // A null result ends here with no dialog, and a failed result is
                            // dropped without notice.
                            val value = needUpdate.getOrNull() ?: return@launch
                            LogHelper.logd("DeviceDetailFragment", "step4 check dfu device upgrade end needUpdate:$value")
                            if (value) {
                                showUpgradeDialog()
                            }
                        }
                    }
                    // Returning here means a device in DFU mode never gets the battery, version or
                    // ephemeris reads below.
                    return
                }

                // The view's scope cancels these reads when the view is destroyed.
                viewLifecycleOwner.lifecycleScope.launch {
                    // With no connected bike computer, nothing is read.
                    val device = mGlobalViewModel.connectedBikeComputer ?: return@launch
                    mDeviceViewModel.readBattery(device)
                    val type = (mGlobalViewModel.mStopWatchDevice.value as Device).deviceType
                    mDeviceViewModel.readVersion(device, type) { originalVersion ->
                        context ?: return@readVersion
                        mDeviceViewModel.readHardWareVersion(device, { hardwareVersion ->
                            mBinding.llPositionSync.visibility = if (mGlobalViewModel.isSupportEphemeris(hardwareVersion)) View.VISIBLE else View.GONE
                            // Runs in the fragment's scope, so it can outlive the view.
                            lifecycleScope.launch { loadEphemerisInfo(this@DeviceDetailFragment, hardwareVersion, originalVersion) }
                        }) {
                            afterCheckEphemeris()
                        }
                    }
                }
            }
        }
    }

    internal fun onShareLog(

    ) {
        mGlobalViewModel.connectedBikeComputer?.apply {
            viewLifecycleOwner.lifecycleScope.launch {
                withLoadingResult {
                    shareLogFiles(this@apply, this@DeviceDetailFragment)
                }
                // Sync resumes once withLoadingResult returns, whatever its result.
                mGlobalViewModel.resumeSyncFitFiles()
            }
        }
    }
}

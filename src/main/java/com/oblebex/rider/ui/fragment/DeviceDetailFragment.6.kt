package com.oblebex.rider.ui.fragment

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.appcompat.app.AlertDialog
import com.oblebex.rider.base.BaseBindingFragment
import com.oblebex.rider.databinding.FragmentDeviceDetailBinding
import com.oblebex.rider.extensions.ResUtil
import com.oblebex.rider.extensions.inVisible
import com.oblebex.rider.extensions.setKeepScreenOn
import com.oblebex.rider.extensions.visible
import com.oblebex.rider.extensions.visibleGone
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.ui.activity.WifiListActivity
import com.oblebex.rider.ui.dialog.BaseCommonDialog
import com.oblebex.rider.ui.dialog.BigFileTransferDialog
import com.oblebex.rider.ui.dialog.EphemerisUpdateDialog
import com.oblebex.rider.ui.dialog.FirmwareUpgradeDialog
import com.oblebex.rider.utils.LogHelper
import permissions.dispatcher.RuntimePermissions

/**
 * PermissionsDispatcher generates the *WithPermissionCheck functions called by the denial dialogs.
 */
@RuntimePermissions
class DeviceDetailFragment : BaseBindingFragment<FragmentDeviceDetailBinding>() {

    private var deviceEnabled = false
    private var mEphemerisUpdateDialog: EphemerisUpdateDialog? = null

    companion object {
        @JvmStatic
        fun newInstance() = DeviceDetailFragment()
    }

    private fun setAlpha(alpha: Float) {
        mBinding.tvRecord.alpha = alpha
        mBinding.tvRoadBook.alpha = alpha
        mBinding.tvStage.alpha = alpha
        mBinding.tvWifi.alpha = alpha
        mBinding.ivWifi.alpha = alpha
        mBinding.ivWifiArrow.alpha = alpha
        mBinding.tvMenuTrainCourse.alpha = alpha
        mBinding.tvMenuOfflineMap.alpha = alpha
        mBinding.tvMenuPageConfig.alpha = alpha
        mBinding.tvMenuOtherSetting.alpha = alpha
        mBinding.tvShareLog.alpha = alpha

        mBinding.imgFirmwareUpdate.alpha = alpha
        mBinding.tvUpdateFirmware.alpha = alpha

        mBinding.imgFitRecords.alpha = alpha
        mBinding.tvRecords.alpha = alpha
        mBinding.imgPositionSync.alpha = alpha
        mBinding.tvPositionSync.alpha = alpha
        mBinding.imgBindAnt.alpha = alpha
        mBinding.tvBindAnt.alpha = alpha
        mBinding.imgSettings.alpha = alpha
        mBinding.tvSettings.alpha = alpha
    }

    private fun setKeepScreenOnDisable() = requireActivity().setKeepScreenOn(false)
    private fun setKeepScreenOnEnable() = requireActivity().setKeepScreenOn(true)

    internal fun setStorage(free: String?, total: String?) {
        val hintRes = if (mGlobalViewModel.isM5M7Type()) {
            R.string.storage_remain_bike_computer
        } else {
            R.string.storage_remain
        }
        val hint = getString(hintRes)
        val showText = "$hint $free / $total"
        val spannable = SpannableStringBuilder(showText)
        val index = showText.indexOf(" / ")
        // Grey out the " / total" part of the label
        if (index != -1) {
            // The span runs from the first " / " to the end. For "Storage 1.2GB / 8GB" it covers
            // indexes 13 to 19. A null free or total is shown as the text "null".
            spannable.setSpan(
                ForegroundColorSpan(Color.parseColor("#33000000")),
                index,
                showText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        mBinding.tvStorage.text = spannable
    }

    private fun setViewState(enabled: Boolean) {
        // Kept for later click handlers such as the Wi-Fi dialog's confirm button.
        deviceEnabled = enabled
        if (enabled) {
            setAlpha(1f)
            mBinding.tvUpdateFirmware.setTextColor(
                ResUtil.getColor(R.color.text_h1)
            )
            mBinding.tvRecords.setTextColor(ResUtil.getColor(R.color.text_h1))
            mBinding.tvPositionSync.setTextColor(
                ResUtil.getColor(R.color.text_h1)
            )
            mBinding.tvBindAnt.setTextColor(ResUtil.getColor(R.color.text_h1))
            mBinding.tvSettings.setTextColor(ResUtil.getColor(R.color.text_h1))
            mBinding.batteryView.visible()
        } else {
            // The disabled path only dims the views; text colours stay as they were last set.
            setAlpha(0.5f)
            mBinding.batteryView.visibleGone()
        }
    }

    internal fun showBatteryLowDialog(remoteVersion: String?) {
        BaseCommonDialog(requireContext()).title(
            getString(R.string.battery_too_low)
        ).subTitle(
            getString(R.string.firmwarre_update_battery_check_tips)
        ).negativeBtn(null).positiveBtn(
            getString(
                R.string.ok_button
            )
        ) {
            LogHelper.logd(
                "DeviceDetailFragment",
                "step4 check device upgrade end cancel upgrade"
            )

            // With no negative button, OK is the only way out; it skips the upgrade and carries on
            // the flow.
            afterVersionUpgrade(remoteVersion)
        }.show()
    }

    private fun showBigFileTransferDialog(
        avFileInfo: RemoteVersionInfo,
        firmwareUpdateDialog: FirmwareUpgradeDialog,
        remoteVersion: String? = null,
        action: (() -> Unit)? = null,
    ) {
        BigFileTransferDialog(
            requireActivity(),
            getString(R.string.res_update_wifi),
            {
                // Leaving this dialog does not upgrade; the flow carries on as after a finished
                // version check.
                afterVersionUpgrade(remoteVersion)
            }, {
                action?.invoke()
                firmwareUpdateDialog.dismiss()
                // The Wi-Fi transfer runs inside runWithFitSyncHandling, after the caller's action
                // and after the upgrade dialog is closed.
                mGlobalViewModel.runWithFitSyncHandling {
                    sendWifiUpgrade(avFileInfo, remoteVersion)
                }
            }, {
                action?.invoke()
                // If the device is no longer connected, this only closes the upgrade dialog and no
                // BLE transfer starts.
                if (!mGlobalViewModel.stopWatchConnected()) {
                    firmwareUpdateDialog.dismiss()
                    return@BigFileTransferDialog
                }
                firmwareUpdateDialog.startBleUpgrade()
                startBleUpgrade(
                    avFileInfo.avFile,
                    firmwareUpdateDialog
                )
            }).show()
    }

    private fun showConnectedStatus() {
        mBinding.imgSearchAnimation.k()
        mBinding.imgSearchAnimation.visibleGone()
        mBinding.imgDeviceBg.visible()
        mBinding.tvReconnect.visibleGone()
        mBinding.imgLoading.visible()
        mBinding.tvStatus.visible()
        mBinding.imgDeviceBg.setImageResource(
            R.drawable.bg_connect_success
        )
        // Clears the rotation set while connecting; otherwise the success point would keep
        // spinning.
        mBinding.imgLoading.animation = null
        mBinding.imgLoading.setImageResource(
            R.drawable.connect_success_point
        )
        mBinding.tvStatus.text = getString(R.string.common_ble_connected)
        setViewState(true)
    }

    private fun showConnectingStatus() {
        mBinding.imgSearchAnimation.visible()
        mBinding.imgSearchAnimation.l()
        mBinding.imgDeviceBg.inVisible()
        mBinding.tvReconnect.visibleGone()
        mBinding.tvStatus.visible()
        mBinding.imgLoading.visible()
        mBinding.imgLoading.setImageResource(R.drawable.icon_loading)
        // Pivots at half the view's own width and height, so the icon spins in place.
        val rotate = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        // With a 1000 ms turn repeated 10000 times, the spinner keeps rotating for about 10000 s
        // unless showConnectedStatus clears it first.
        rotate.repeatCount = 10000
        rotate.duration = 1000
        rotate.interpolator = LinearInterpolator()
        mBinding.imgLoading.animation = rotate
        mBinding.tvStatus.text = getString(R.string.common_connect_ing_point)
        setViewState(false)
    }

    fun showDenied() {
        AlertDialog.Builder(requireActivity()).apply {
            // The dialog cannot be cancelled, so the user has to press confirm, which runs the
            // permission check again.
            setCancelable(false)
            setPositiveButton(getString(R.string.btn_confirm)) { dialog, _ ->
                dialog.cancel()
                checkPermissionStateWithPermissionCheck()
            }
        }.show()
    }

    fun showDeniedAndroid12() {
        AlertDialog.Builder(requireActivity()).apply {
            setCancelable(false)
            setPositiveButton(getString(R.string.btn_confirm)) { dialog, _ ->
                dialog.cancel()
                checkPermissionStateAndroid12WithPermissionCheck()
            }
        }.show()
    }

    private fun showDeviceWifiDisconnectedDialog() {
        BaseCommonDialog.create(requireActivity())
            .icon(com.oblebex.rider.R.drawable.img_wifi)
            .title(ResUtil.getString(R.string.please_connect_wifi_title))
            .subTitle(ResUtil.getString(R.string.connect_wifi_tips))
            .negativeBtn(ResUtil.getString(R.string.btn_cancel))
            .positiveBtn(ResUtil.getString(R.string.go_to_connect)) {
                // deviceEnabled is read at click time, so if the device drops while this dialog is
                // open, no Wi-Fi screen is opened.
                if (!deviceEnabled) return@positiveBtn
                WifiListActivity.startActivity(requireActivity())
            }.show()
    }

    private fun showEphemerisUpdateDialog(fileName: String?, gnssInfoName: String?) {
        // Drops any earlier dialog first, so only one is tracked in mEphemerisUpdateDialog.
        hideEphemerisUpdateDialog()
        mEphemerisUpdateDialog = EphemerisUpdateDialog(requireActivity(),
            gnssInfoName,
            {
                // On true the reference is kept while updateEphemeris runs; on false it is cleared
                // and FIT sync resumes.
                if (it) {
                    updateEphemeris(fileName)
                } else {
                    mEphemerisUpdateDialog = null
                    resumeSyncFit()
                }
            }, {
                if (it != null) {
                    // Hour-based validity clears the label; otherwise it shows the remaining days.
                    if(it.isHour) {
                        mBinding.tvUpdateTime.text=""
                    } else {
                        mBinding.tvUpdateTime.text=getString(R.string.unit_valid_for_days,it.remainDay)
                    }
                }

                // Every result path clears the reference and resumes FIT sync.
                mEphemerisUpdateDialog = null
                resumeSyncFit()
            }).apply {
            show()
        }
    }
}

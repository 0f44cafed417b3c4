/*
 * Takes a firmware upgrade through the common layout: an offer with cancel and upgrade buttons,
 * then a progress line, then an end message with one acknowledge button. The upgrade button passes
 * the dialog itself to ok, so the caller can drive it with setProgress and one of downLoadError,
 * upgradeSuccess or updateError. All three end states go through end. For a Bluetooth-only upgrade
 * the progress view is set before ok runs; otherwise the buttons stay until the caller calls
 * startBleUpgrade.
 */
package com.oblebex.rider.ui.dialog

import android.content.Context
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseDialog
import com.oblebex.rider.databinding.DialogCommonBinding
import com.oblebex.rider.utils.ScreenUtil
import kotlin.math.roundToInt

/**
 * Offers a firmware version (with what it changes) over the current one; once accepted it shows the upgrade's
 * progress and how it ended. A Bluetooth-only upgrade starts showing progress as soon as it is accepted.
 */
class FirmwareUpgradeDialog(
    context: Context,
    private val versionNum: String,
    private val currentVersion: String,
    private val updateDescription: String?,
    private val isBleOnly: Boolean,
    private val cancel: () -> Unit,
    private val ok: (FirmwareUpgradeDialog) -> Unit,
) : BaseDialog<DialogCommonBinding>(context, dimWidth = (ScreenUtil.getScreenWidth(context) * 0.8f).roundToInt()) {

    override fun initView() {
        setCancelable(false)
        mBinding.ivIcon.setImageResource(R.drawable.icon_upgrade)
        mBinding.tvTitle.text = context.getString(R.string.firmware_new_version, versionNum)
        mBinding.tvSubTitle.text = context.getString(R.string.firmware_current_version, currentVersion)
        mBinding.tvContent.text = updateDescription
        // The content line is hidden when there is no description.
        mBinding.tvContent.isVisible = !updateDescription.isNullOrEmpty()
        mBinding.tvCancel.setText(R.string.btn_cancel)
        mBinding.tvCancel.setOnClickListener {
            dismiss()
            cancel()
        }
        mBinding.tvConfirm.setText(R.string.firmware_upgrade)
        mBinding.tvConfirm.setOnClickListener {
            // The switch to progress comes first, so ok already sees the dialog at 0 percent.
            if (isBleOnly) startBleUpgrade()
            ok(this)
        }
    }

    /** Turns the dialog into the upgrade's progress. */
    fun startBleUpgrade() {
        mBinding.tvCancel.isVisible = false
        mBinding.tvConfirm.isVisible = false
        setProgress(0)
    }

    fun setProgress(progress: Int) {
        mBinding.tvContent.isVisible = true
        // The value is formatted as given, with no clamping.
        mBinding.tvContent.text = context.getString(R.string.firmware_upgrading, progress)
    }

    fun downLoadError(onConfirm: () -> Unit) = end(context.getString(R.string.firmware_download_fail), onConfirm)

    /**
     * On success the acknowledge tap only closes the dialog.
     */
    fun upgradeSuccess(@StringRes tip: Int) = end(context.getString(tip)) {}

    fun updateError(error: String?, onConfirm: () -> Unit) =
        end(error ?: context.getString(R.string.update_fail), onConfirm)

    private fun end(message: String, onConfirm: () -> Unit) {
        mBinding.tvContent.isVisible = true
        mBinding.tvContent.text = message
        mBinding.tvConfirm.isVisible = true
        mBinding.tvConfirm.setText(R.string.i_known)
        // This replaces the upgrade listener, so from now on confirm only closes the dialog and
        // calls onConfirm.
        mBinding.tvConfirm.setOnClickListener {
            dismiss()
            onConfirm()
        }
    }
}

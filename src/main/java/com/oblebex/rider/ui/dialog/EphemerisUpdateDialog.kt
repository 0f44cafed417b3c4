/*
 * Takes one satellite-data update through three states of the common layout: a yes/no question, a
 * progress line, and an end. The end is either a dismissal that hands over the new info or a
 * failure text with one acknowledge button. After onChoice(true), the caller starts the transfer,
 * calls updateProgress as it goes, and finishes with updateSuccess or updateFail. Back presses and
 * outside taps do not close it, so it closes only through its buttons or those methods.
 */
package com.oblebex.rider.ui.dialog

import android.app.Activity
import androidx.core.view.isVisible
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseDialog
import com.oblebex.rider.databinding.DialogCommonBinding
import com.oblebex.rider.repo.network.api.entity.GetGNSSInfoResp
import com.oblebex.rider.utils.ScreenUtil
import kotlin.math.roundToInt

/**
 * Asks whether to send the device new satellite data (made on [gnssInfoName]); [onChoice] hears the answer. Then
 * it shows the transfer's progress, and [onResult] hears the new data's validity (null when it failed).
 */
class EphemerisUpdateDialog(
    activity: Activity,
    private val gnssInfoName: String?,
    private val onChoice: (Boolean) -> Unit,
    private val onResult: (GetGNSSInfoResp?) -> Unit,
) : BaseDialog<DialogCommonBinding>(activity, dimWidth = (ScreenUtil.getScreenWidth(activity) * 0.8f).roundToInt()) {

    override fun initView() {
        setCancelable(false)
        mBinding.ivIcon.isVisible = false
        mBinding.tvTitle.setText(R.string.ephemeris_update_title)
        mBinding.tvSubTitle.text = gnssInfoName
        // The subtitle is hidden when the name is null or empty.
        mBinding.tvSubTitle.isVisible = !gnssInfoName.isNullOrEmpty()
        mBinding.tvContent.isVisible = false
        mBinding.tvCancel.setText(R.string.btn_cancel)
        mBinding.tvCancel.setOnClickListener {
            dismiss()
            onChoice(false)
        }
        mBinding.tvConfirm.setText(R.string.btn_confirm)
        mBinding.tvConfirm.setOnClickListener {
            // Both buttons are hidden before the choice is reported, so nothing can close the
            // dialog until updateSuccess or updateFail is called.
            mBinding.tvCancel.isVisible = false
            mBinding.tvConfirm.isVisible = false
            updateProgress(0)
            onChoice(true)
        }
    }

    fun updateProgress(progress: Int) {
        mBinding.tvContent.isVisible = true
        mBinding.tvContent.text = context.getString(R.string.ephemeris_updating, progress)
    }

    fun updateSuccess(info: GetGNSSInfoResp?) {
        // It is dismissed before onResult runs, and info may be null here too.
        dismiss()
        onResult(info)
    }

    fun updateFail() {
        mBinding.tvContent.isVisible = true
        mBinding.tvContent.setText(R.string.update_fail)
        mBinding.tvConfirm.isVisible = true
        mBinding.tvConfirm.setText(R.string.i_known)
        // This listener replaces the one that started the update, so a tap now only closes the
        // dialog and reports null.
        mBinding.tvConfirm.setOnClickListener {
            dismiss()
            onResult(null)
        }
    }
}

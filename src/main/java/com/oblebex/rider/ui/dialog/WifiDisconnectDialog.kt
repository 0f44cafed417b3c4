/*
 * Shows a fixed prompt to connect the device to Wi-Fi. Cancel only closes it, and confirm closes
 * it and then calls ok.
 */
package com.oblebex.rider.ui.dialog

import android.app.Activity
import androidx.core.view.isVisible
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseDialog
import com.oblebex.rider.databinding.DialogCommonBinding
import com.oblebex.rider.utils.ScreenUtil
import kotlin.math.roundToInt

/**
 * Tells that the device's Wi-Fi is not connected, needed for the upgrade of hardware [hardwareVersion]; OK goes on
 * with [ok].
 */
class WifiDisconnectDialog(activity: Activity, private val hardwareVersion: String?, private val ok: () -> Unit) :
    BaseDialog<DialogCommonBinding>(activity, dimWidth = (ScreenUtil.getScreenWidth(activity) * 0.8f).roundToInt()) {

    override fun initView() {
        mBinding.ivIcon.setImageResource(R.drawable.img_wifi)
        mBinding.tvTitle.setText(R.string.please_connect_wifi_title)
        mBinding.tvSubTitle.setText(R.string.connect_wifi_tips)
        // The content line is hidden, so the title and subtitle carry the whole message.
        mBinding.tvContent.isVisible = false
        mBinding.tvCancel.setText(R.string.btn_cancel)
        mBinding.tvCancel.setOnClickListener { dismiss() }
        mBinding.tvConfirm.setText(R.string.ok_button)
        mBinding.tvConfirm.setOnClickListener {
            // The dialog is dismissed before ok runs, so whatever ok opens comes up as this one
            // closes.
            dismiss()
            ok()
        }
    }
}

/*
 * Shows a centered confirmation dialog with an icon, title, description and two buttons. Both
 * buttons close the dialog and report the choice to confirmListener: false for cancel, true for
 * confirm. The button labels default to the app's cancel and confirm strings unless the caller
 * passes others.
 */
package com.oblebex.rider.ui.dialog

import android.content.Context
import android.view.Gravity
import androidx.core.util.Consumer
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseDialog
import com.oblebex.rider.databinding.DialogUnbindAppBinding
import com.oblebex.rider.utils.ScreenUtil
import kotlin.math.roundToInt

/**
 * The width is 80% of the screen, rounded; a 1080 px screen gives 864 px.
 */
class UnBindAppDialog(
    mContext: Context,
    private val resId: Int,
    private var title: String,
    private val desc: String,
    private var cancelStr: String = mContext.getString(R.string.btn_cancel),
    private var confirmStr: String = mContext.getString(R.string.btn_confirm),
    private val confirmListener: Consumer<Boolean>
) : BaseDialog<DialogUnbindAppBinding>(
    mContext,
    dimWidth = (ScreenUtil.getScreenWidth(mContext) * 0.8f).roundToInt(),
    gravity = Gravity.CENTER,
) {
    override fun initView() {
        super.initView()
        mBinding.ivIcon.setImageResource(resId)
        mBinding.tvTitle.text = title
        mBinding.tvDesc.text = desc
        mBinding.tvCancel.text = cancelStr
        mBinding.tvConfirm.text = confirmStr
        // The dialog is dismissed before the listener runs, so the callback sees it already
        // closed.
        mBinding.tvCancel.setOnClickListener {
            dismiss()
            confirmListener.accept(false)
        }
        mBinding.tvConfirm.setOnClickListener {
            dismiss()
            confirmListener.accept(true)
        }
    }

}

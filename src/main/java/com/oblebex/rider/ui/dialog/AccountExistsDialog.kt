/*
 * Shows a full-width dialog anchored to the bottom of the screen. Its title, tip and confirm texts
 * come from the constructor, and the confirm text defaults to a string resource. The close icon
 * only dismisses the dialog. The confirm text dismisses it and then notifies confirmListener.
 */
package com.oblebex.rider.ui.dialog

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import androidx.core.util.Consumer
import com.oblebex.rider.base.BaseDialog
import com.oblebex.rider.extensions.ResUtil
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.lib_sdk_global.databinding.DialogAccountExistsBinding

class AccountExistsDialog(
    context: Context,
    private val title: String = "",
    private val tip: String = "",
    private val confirmContent: String = ResUtil.getString(R.string.register_account_exists_login),
    private val confirmListener: Consumer<String>
) : BaseDialog<DialogAccountExistsBinding>(
    context,
    dimWidth = ViewGroup.LayoutParams.MATCH_PARENT,
    gravity = Gravity.BOTTOM
) {

    override fun initView() {
        mBinding.tvTitle.text = title
        mBinding.tvTip.text = tip
        mBinding.tvConfirm.text = confirmContent
        val closeClick = debounce(500L) { dismiss() }
        mBinding.ivClose.setOnClickListener { closeClick(it) }
        val confirmClick = debounce(500L) {
            // Dismiss runs before the callback, and the callback always receives an empty string
            // rather than any input from the dialog.
            dismiss()
            confirmListener.accept("")
        }
        mBinding.tvConfirm.setOnClickListener { confirmClick(it) }
    }


}

/*
 * Asks the user to confirm before an account change. The caller's action runs only on a yes, so
 * the caller still does the reset or the unbinding itself.
 */
package com.oblebex.rider.ui.account

import androidx.viewbinding.ViewBinding
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseBindingFragment
import com.oblebex.rider.ui.dialog.BaseCommonDialog
import com.oblebex.rider.ui.dialog.UnBindAppDialog

/**
 * Base of the account screens: the confirmations asked before a password reset or an unbinding.
 */
abstract class BaseAccountSettingFragment<VB : ViewBinding> : BaseBindingFragment<VB>() {

    /**
     * Cancel only closes the dialog. onConfirm runs after the dialog is dismissed, since a
     * BaseCommonDialog button dismisses before its action.
     */
    fun confirmResetPassword(onConfirm: () -> Unit) {
        BaseCommonDialog.create(requireContext())
            .icon(R.drawable.ic_security)
            .title(R.string.reset_password_confirm)
            .negativeBtn(R.string.btn_cancel)
            .positiveBtn(R.string.btn_confirm, onConfirm)
            .show()
    }

    /**
     * appName fills both the title and the description. A false answer from UnBindAppDialog does
     * nothing.
     */
    fun confirmUnbind(appName: String, onConfirm: () -> Unit) {
        UnBindAppDialog(
            requireContext(),
            R.drawable.ic_security,
            getString(R.string.unbind_title, appName),
            getString(R.string.unbind_desc, appName),
        ) { confirmed -> if (confirmed) onConfirm() }.show()
    }
}

/*
 * Email-and-password login screen built on the shared auth layout. initView sets up the texts and
 * field states, then syncs the action button. The button stays enabled only while both inputs pass
 * their checks. A click runs loginNew in a coroutine behind a loading dialog. Success routes to
 * the main activity and closes this one. Failure turns known server codes into field errors or
 * toasts. The forgot-password link opens the auth activity in FORGET_PASSWORD mode.
 */
package com.oblebex.rider.ui.authorization

import android.view.View
import com.alibaba.android.arouter.launcher.ARouter
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.extensions.viewLifecycleScope
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.login.activity.AuthActivity
import com.oblebex.rider.login.activity.AuthType
import com.oblebex.rider.login.activity.emailFieldState
import com.oblebex.rider.repo.network.CustomException
import com.oblebex.rider.ui.login.passwordFieldState
import com.oblebex.rider.utils.EventReportHelper
import com.oblebex.rider.utils.ToastUtil
import kotlinx.coroutines.launch

class EmailPasswordFragment : BaseEmailAuthFragment() {
    override fun initView(rootView: View) {
        super.initView(rootView)
        mBinding.apply {
            tvTitle.setText(R.string.login)
            tvTips.visibility = View.VISIBLE
            tvTips.text = getString(R.string.login_welcome, getString(R.string.app_name))

            editText1.applyState(emailFieldState())
            editText2.applyState(passwordFieldState())
            tvResetPassword.visibility = View.GONE
            tvChangeMode.visibility = View.VISIBLE
            tvChangeMode.setText(R.string.login_pwd_forget)
            actionBtn.setText(R.string.login)
        }
        // Runs once here so the button state matches the starting field contents before any
        // typing.
        onInputTextChanged()
    }

    private fun onLoginFailure(e: CustomException) {
        // Codes 1007007 and 1007002 show inline under the email and password fields. Code 1007001
        // shows a toast, and any other code shows the server message as a toast.
        when (e.errorCode) {
         "1007007" -> {
               mBinding.editText1.setErrorTips(getString(R.string.code_format_error))
           }
            "1007002" -> {
                mBinding.editText2.setErrorTips(getString(R.string.code_pwd_error))
            }
            "1007001" -> {
                val message =  getString(R.string.code_user_not_exists)
                ToastUtil.showShort(message)
            }
            else -> {
                // A CustomException with an empty message still gets a toast, using the generic
                // unknown-error text.
                if (e.errorMessage.isEmpty()) {
                    val message = getString(R.string.code_unknown)
                    ToastUtil.showShort(message)
                } else {
                    ToastUtil.showShort(e.errorMessage)
                }
            }

        }
    }

    override fun onInputTextChanged() {
        mBinding.actionBtn.isEnabled =
            isEmailValid(mBinding.editText1.text)
                    && mBinding.editText2.text.checkPasswordLengthValid()
    }

    override fun onActionBtnClicked() {
        EventReportHelper.onEvent("安卓直接登录")

        // The field texts are read before the coroutine starts, so the request uses the values
        // present at the click.
        val editText1 = mBinding.editText1.text
        val editText2 = mBinding.editText2.text
        viewLifecycleScope.launch {
            showLoadingDialog()
            val result = userModel.loginNew(editText1, editText2)
            result.onSuccess {
                ARouter.getInstance().build("/main/activity").navigation()
                finishActivity(true)
            }
            // Only CustomException failures reach onLoginFailure. Any other throwable shows no
            // message, but the dialog is still hidden below.
            result.onFailure { throwable ->
                (throwable as? CustomException)?.apply {
                    onLoginFailure(this)
                }
            }
            // This line runs after either outcome, so the dialog is hidden even after
            // finishActivity on success.
            hideLoadingDialog()
        }

    }

    override fun initEvent() {
        super.initEvent()
        // The handler is wrapped in debounce(500L) and then passed to the click listener.
        val onChangeModeClick = debounce(500L) { _: View ->
            AuthActivity.start(requireContext(), AuthType.FORGET_PASSWORD)
        }
        mBinding.tvChangeMode.setOnClickListener { onChangeModeClick(it) }
    }
}

/*
 * Final step of the email sign-up and password-reset flow. It reads the email and uuid from the
 * fragment arguments. When the action button is tapped, it submits the new password through
 * userModel, registering or resetting depending on authType, and then navigates according to that
 * same authType.
 */
package com.oblebex.rider.ui.authorization

import android.view.View
import androidx.core.os.bundleOf
import com.oblebex.rider.extensions.viewLifecycleScope
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.login.activity.AuthType
import com.oblebex.rider.utils.ToastUtil
import kotlinx.coroutines.launch

class SetPasswordFragment : BaseEmailAuthFragment() {
    private lateinit var email: String
    private lateinit var uuid: String
    /**
     * SIGN_UP calls registration, while FORGET_PASSWORD and RESET_PASSWORD call the reset. Any
     * other authType throws IllegalStateException.
     */
    suspend fun setPassword(pwd: String) {
        when (authType) {
            AuthType.SIGN_UP -> userModel.emailRegister(uuid, email, pwd)
            AuthType.FORGET_PASSWORD,
            AuthType.RESET_PASSWORD
            -> userModel.resetEmailPassword(uuid, email, pwd)
            else -> throw IllegalStateException("unknown authType ${authType}")
        }
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        // Missing arguments fall back to an empty string, so the lateinit fields are always
        // initialised before use. newInstance is the path that fills them.
        email = arguments?.getString(KEY_EMAIL) ?: ""
        uuid = arguments?.getString(KEY_UUID) ?: ""
        initSetPasswordView()
    }

    override fun onActionBtnClicked() {
        if (checkPasswordValid().not()) {
            return
        }
        viewLifecycleScope.launch {
            val setResult = withLoadingResult { setPassword(mBinding.editText1.text) }
            if (setResult.isSuccess) {
                ToastUtil.showShortSucceed(getString(R.string.setting_success))
                // After success, RESET_PASSWORD forces a re-login, SIGN_UP opens the main page,
                // and every other type finishes the activity with true.
                when (authType) {
                    AuthType.RESET_PASSWORD -> forceReLogin()
                    AuthType.SIGN_UP -> start2MainPage()
                    else -> finishActivity(true)
                }
            }
            // A failure toast appears only when the exception carries a non-null message.
            setResult.exceptionOrNull()?.message?.let {
                ToastUtil.showShortFail(it)
            }
        }
    }

    override fun onInputTextChanged() {
        // The button is enabled only when both fields are non-empty. Content checks are left to
        // checkPasswordValid on click.
        mBinding.actionBtn.isEnabled = mBinding.editText1.text.isNotEmpty()
                && mBinding.editText2.text.isNotEmpty()
    }

    companion object {
        private const val KEY_EMAIL = "key_email"
        private const val KEY_UUID = "key_uuid"
        fun newInstance(email: String, uuid: String) =
            SetPasswordFragment().apply {
                arguments = bundleOf(
                    KEY_EMAIL to email,
                    KEY_UUID to uuid
                )
            }
    }
}

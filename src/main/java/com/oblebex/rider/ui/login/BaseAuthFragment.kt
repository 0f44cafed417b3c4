package com.oblebex.rider.ui.login

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.launcher.ARouter
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseBindingFragment
import com.oblebex.rider.databinding.FragmentAuthBinding
import com.oblebex.rider.extensions.obtainApplicationScopeViewModel
import com.oblebex.rider.model.UserViewModel
import com.oblebex.rider.ui.components.CycEditText

/**
 * Base of the e-mail sign-in forms: two fields and an action button on the auth layout, with the account's
 * application-wide view model. The button acts through [onActionBtnClicked]; each change of a field calls
 * [onInputTextChanged].
 */
abstract class BaseAuthFragment : BaseBindingFragment<FragmentAuthBinding>() {
    val userModel: UserViewModel by lazy { obtainApplicationScopeViewModel(UserViewModel::class.java)!! }

    abstract fun onActionBtnClicked()

    abstract fun onInputTextChanged()

    override fun initEvent() {
        mBinding.actionBtn.setOnClickListener { onActionBtnClicked() }
        mBinding.editText1.doAfterTextChanged { onInputTextChanged() }
        mBinding.editText2.doAfterTextChanged { onInputTextChanged() }
    }

    /** Shows [fragment] in place of this one; Back returns here. */
    fun navigate(fragment: Fragment) {
        parentFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit()
    }

    /** Shows [fragment] in place of this one, for good. */
    fun replace(fragment: Fragment) {
        parentFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    /** Opens the main screen and closes this form's screen. */
    fun start2MainPage() {
        ARouter.getInstance().build("/main/activity").navigation(requireContext())
        finishActivity(true)
    }

    fun finishActivity(finish: Boolean) {
        if (finish) activity?.finish()
    }

    fun showSoftInputFromWindow(view: CycEditText) {
        view.requestFocus()
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view.findFocus(), InputMethodManager.SHOW_IMPLICIT)
    }

    /** Turns the form into "new password" and "confirm password". */
    fun initSetPasswordView() {
        mBinding.tvTitle.setText(R.string.set_password)
        mBinding.tvTips.setText(R.string.password_rule_tip)
        mBinding.editText1.applyState(passwordFieldState())
        mBinding.editText2.applyState(passwordFieldState(getString(R.string.confirm_password)))
        mBinding.tvResetPassword.visibility = View.GONE
        mBinding.tvChangeMode.visibility = View.GONE
        mBinding.actionBtn.setText(R.string.btn_confirm)
        onInputTextChanged()
    }

    /** The new password has a valid length and both fields agree; otherwise the field at fault says why. */
    fun checkPasswordValid(): Boolean {
        val password = mBinding.editText1.text
        return when {
            !password.checkPasswordLengthValid() -> false.also { mBinding.editText1.setErrorTips(getString(R.string.password_rule_tip)) }
            password != mBinding.editText2.text -> false.also { mBinding.editText2.setErrorTips(getString(R.string.password_not_match)) }
            else -> true
        }
    }

    fun String.checkPasswordLengthValid(): Boolean = length in PASSWORD_MIN..PASSWORD_MAX

    private companion object {
        const val PASSWORD_MIN = 8
        const val PASSWORD_MAX = 20
    }
}

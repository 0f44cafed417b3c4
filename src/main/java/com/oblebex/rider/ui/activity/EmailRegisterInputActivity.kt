/*
 * Second registration step: it shows the address the code was sent to, partly masked and
 * highlighted, then takes the code and a password and registers. The address arrives as an intent
 * extra written by startActivity, and initData stores it before any register click can use it.
 * Each text change re-checks field lengths to enable the register button. On success it opens
 * login, posts RegisterSucceedEvent so the email screen also closes, and finishes. Failures become
 * toasts.
 */
package com.oblebex.rider.ui.activity

import com.gyf.immersionbar.ImmersionBar
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseBindingActivity
import com.oblebex.rider.databinding.ActivityEmailRegisterInputBinding
import com.oblebex.rider.entity.event.RegisterSucceedEvent
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.model.UserViewModel
import com.oblebex.rider.utils.ToastUtil
import com.tlz.andbase.post

class EmailRegisterInputActivity : BaseBindingActivity<ActivityEmailRegisterInputBinding>() {

    private val userModel by lazy {
        ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(UserViewModel::class.java)
    }

    /**
     * Set in initData from the intent extra; it is an empty string if the extra is missing.
     */
    private lateinit var mEmailAddress: String

    private fun checkInput() {
        val codeOk = mBinding.inputCode.content.length == 6
        // The code must be exactly 6 characters and the password 8 to 20 inclusive. Both fields
        // call this on every text change.
        val pwdOk = mBinding.inputPwd.content.length in 8..20
        mBinding.tvRegister.isEnabled = codeOk && pwdOk
    }

    private fun initData() {
        mEmailAddress = intent.getStringExtra(EMAIL_ADDRESS) ?: ""
        // Mask up to four characters before the "@"
        val str = mEmailAddress.replaceRange(
            maxOf(mEmailAddress.indexOf("@") - 4, 0),
            mEmailAddress.indexOf("@"),
            "****"
        )
        val temp = getString(R.string.register_email_send_code, str)
        val result = SpannableString(temp)
        // The span covers the first occurrence of the masked address inside the formatted
        // sentence, so only that part is coloured.
        result.setSpan(
            ForegroundColorSpan(Color.parseColor("#70B592")),
            result.indexOf(str),
            result.indexOf(str) + str.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        mBinding.tvEmailTip.text = result
    }

    private fun initListener() {
        mBinding.ibBack.setOnClickListener(debounce(500L) {
            finish()
        })

        mBinding.tvRegister.setOnClickListener(debounce(500L) {
            onRegisterClick()
        })

        mBinding.inputCode.setOnAfterTextChanged {
            checkInput()
        }

        mBinding.inputPwd.setOnAfterTextChanged {
            checkInput()
        }
    }

    private fun onRegisterClick() {
        showLoadingDialog()
        val code = mBinding.inputCode.content
        val pwd = mBinding.inputPwd.content
        userModel.register(this, code, pwd, mEmailAddress, {
            ToastUtil.showShort(getString(R.string.register_succeed))
            hideLoadingDialog()
            EmailLoginActivity.startActivity(this)
            // Posted after launching login so the earlier email screen, which listens for this
            // event, also closes.
            post(RegisterSucceedEvent())
            finish()
        }, {
            hideLoadingDialog()
            // Only 1003003 gets its own message. Otherwise the server message is shown, or a
            // generic one when it is empty.
            if (it.errorCode == "1003003") {
                ToastUtil.showShort(getString(R.string.code_captcha_code_error))
            } else {
                if (it.errorMessage.isEmpty()) {
                    ToastUtil.showShort(getString(R.string.code_unknown))
                } else {
                    ToastUtil.showShort(it.errorMessage)
                }
            }
        })
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).init()
    }

    override fun initView(rootView: View, savedInstanceState: Bundle?) {
        initData()
        initListener()
    }

    companion object {

        private const val TAG = "EmailRegisterInputActivity"

        private const val EMAIL_ADDRESS = "emailAddress"

        fun startActivity(activity: AppCompatActivity, emailAddress: String) {
            val intent = Intent(activity, EmailRegisterInputActivity::class.java)
            // initData reads this key back in the new activity.
            intent.putExtra(EMAIL_ADDRESS, emailAddress)
            activity.startActivity(intent)
        }
    }
}

/*
 * Password recovery by email: the Next button is enabled only while the input looks like an
 * address, and a click asks UserViewModel to send a code. When verificationCodeData emits, the
 * observer opens EmailFindPwdInputActivity with the address captured at click time and closes this
 * screen. Server error codes become localized toasts. A FindPwdSucceedEvent also closes the
 * screen; that subscription is made in initListener and removed in onDestroy.
 */
package com.oblebex.rider.ui.activity

import com.gyf.immersionbar.ImmersionBar
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseBindingActivity
import com.oblebex.rider.databinding.ActivityEmailFindPwdBinding
import com.oblebex.rider.entity.event.FindPwdSucceedEvent
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.model.UserViewModel
import com.oblebex.rider.utils.ToastUtil
import com.tlz.andbase.onEvent
import com.tlz.andbase.unregister

/**
 * 邮箱找回密码
 */
class EmailFindPwdActivity : BaseBindingActivity<ActivityEmailFindPwdBinding>() {

    // 发送验证码到用户
    private var mEmailAddress = ""

    // 用户model
    private val userModel: UserViewModel by lazy {
        // NewInstanceFactory builds the model through its no-argument constructor, and the model
        // is scoped to this activity.
        ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(
            UserViewModel::class.java
        )
    }

    companion object {
        fun startActivity(activity: AppCompatActivity) {
            val intent = Intent(activity, EmailFindPwdActivity::class.java)
            activity.startActivity(intent)
        }
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).init()
    }

    override fun initView(rootView: View, savedInstanceState: Bundle?) {
        initListener()
    }

    /**
     * The observer reads mEmailAddress, which onNextClick sets before sending the request, so the
     * next screen gets the submitted address.
     */
    override fun initViewModel() {
        super.initViewModel()

        // 获取到验证码
        userModel.verificationCodeData.observe(this) {
            // 跳转到验证页面
            EmailFindPwdInputActivity.startActivity(this, mEmailAddress)
            finish()
        }
    }

    /**
     * 检查输入框
     */
    private fun checkInput() {
        val email = mBinding.inputEmail.content
        // Only a loose check: "a@" passes (length 2, has @), while "@" or "ab" fail; the domain is
        // not validated.
        mBinding.tvNext.isEnabled = email.length >= 2 && email.contains("@")
    }

    @SuppressLint("SetTextI18n")
    private fun initListener() {

        // 重置密码成功
        onEvent<FindPwdSucceedEvent> {
            finish()
        }

        mBinding.ibBack.setOnClickListener(debounce(500L) {
            finish()
        })

        mBinding.tvNext.setOnClickListener(debounce(500L) {
            onNextClick()
        })

        mBinding.inputEmail.setOnAfterTextChanged {
            checkInput()
        }

    }

    private fun onNextClick() {
        showLoadingDialog()
        // The address is saved here so that later edits to the input do not change what the
        // observer passes on.
        mEmailAddress = mBinding.inputEmail.content

        // Success only hides the loading dialog; navigation happens in the verificationCodeData
        // observer.
        userModel.pwdSendCode(this, mEmailAddress, success = {
            hideLoadingDialog()
        }, error = {
            hideLoadingDialog()
            when (it.errorCode) {
                "1007001" -> ToastUtil.showShort(getString(R.string.code_user_not_exists))
                "1007007" -> ToastUtil.showShort(getString(R.string.code_format_error))
                "1009002" -> ToastUtil.showShort(getString(R.string.code_captcha_send_fail))
                else -> if (it.errorMessage.isEmpty()) {
                    // If an unmapped code comes with an empty message, the generic unknown-error
                    // text is shown.
                    ToastUtil.showShort(getString(R.string.code_unknown))
                } else {
                    ToastUtil.showShort(it.errorMessage)
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the onEvent subscription made in initListener.
        unregister<FindPwdSucceedEvent>()
    }
}

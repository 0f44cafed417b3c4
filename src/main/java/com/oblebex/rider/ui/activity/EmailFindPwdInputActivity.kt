/*
 * Second step of resetting a password by email: the address passed in the Intent is shown masked
 * and colored in a hint, and the confirm button is enabled only while the code has exactly 6
 * characters and the password 8 to 20. Confirming shows a loading dialog and calls
 * UserViewModel.reset. Success opens the email login screen, posts FindPwdSucceedEvent and
 * finishes; failure maps error codes to toasts. The companion startActivity supplies the address
 * extra that initData reads.
 */
package com.oblebex.rider.ui.activity

import com.gyf.immersionbar.ImmersionBar
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseBindingActivity
import com.oblebex.rider.databinding.ActivityEmailFindPwdInputBinding
import com.oblebex.rider.entity.event.FindPwdSucceedEvent
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.model.UserViewModel
import com.oblebex.rider.utils.ToastUtil
import com.tlz.andbase.post

/**
 * 通过邮箱重置密码
 */
class EmailFindPwdInputActivity : BaseBindingActivity<ActivityEmailFindPwdInputBinding>() {

    private val userModel by lazy {
        ViewModelProvider(
            this,
            ViewModelProvider.NewInstanceFactory()
        )[UserViewModel::class.java]
    }

    /**
     * Assigned in initData, which initView runs before any listener is attached, so onConfirmClick
     * always sees it set.
     */
    private lateinit var mEmailAddress: String

    override fun initImmersionBar() {
        ImmersionBar.with(this).init()
    }

    override fun initView(rootView: View, savedInstanceState: Bundle?) {
        initData()
        initListener()
    }

    /**
     * Both fields are rechecked on every change to either one, so the button state always reflects
     * the current pair of values.
     */
    private fun checkInput() {
        val codeNum = mBinding.inputCode.content.length
        val isInputCode = codeNum == 6
        val isPasswordValidString = mBinding.inputPwd.content.length in 8..20
        mBinding.tvConfirm.isEnabled =
            isInputCode && isPasswordValidString
    }

    private fun initData() {
        mEmailAddress = intent.getStringExtra(EMAIL_ADDRESS).orEmpty()
        val replaceIndexStar = mEmailAddress.indexOf("@")
        // Up to four characters before "@" become "****". For a local part "abcdefgh", "@" is at
        // index 8, so characters 4 to 7 are replaced, giving "abcd****@…". For "ab@…" the start
        // clamps to 0 and the result is "****@…".
        val addressNeedReplace = mEmailAddress.replaceRange(
            if (replaceIndexStar - 4 < 0) 0 else replaceIndexStar - 4,
            replaceIndexStar,
            "****"
        )
        val originText = getString(R.string.register_email_send_code, addressNeedReplace)
        val spannableString = SpannableString(
            originText
        )
        val foregroundColorSpan = ForegroundColorSpan(Color.parseColor("#70B592"))
        // The span is placed by searching the formatted text for the masked address, so only its
        // first occurrence is colored.
        val indexTextAddress = spannableString.indexOf(addressNeedReplace)
        spannableString.setSpan(
            foregroundColorSpan,
            indexTextAddress,
            indexTextAddress + addressNeedReplace.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        mBinding.tvEmailTip.text = spannableString
    }

    private fun initListener() {
        mBinding.ibBack.setOnClickListener(debounce(500L) { finish() })
        mBinding.tvConfirm.setOnClickListener(debounce(500L) { onConfirmClick() })
        mBinding.inputCode.setOnAfterTextChanged {
            checkInput()
        }
        mBinding.inputPwd.setOnAfterTextChanged {
            checkInput()
        }

    }

    /**
     * The code and password are read at click time rather than cached, so they match what passed
     * checkInput.
     */
    private fun onConfirmClick() {
        showLoadingDialog()
        val retcode = mBinding.inputCode.content
        val password = mBinding.inputPwd.content
        userModel.reset(
            this,
            retcode,
            password,
            mEmailAddress,
            onSuccess = {
                ToastUtil.showShort(getString(R.string.find_pwd_succeed))
                hideLoadingDialog()
                EmailLoginActivity.startActivity(this)

                post(FindPwdSucceedEvent())
                finish()
            },
            onFail = {
                hideLoadingDialog()
                when (it.errorCode) {
                    "1003003" -> ToastUtil.showShort(getString(R.string.code_captcha_code_error))
                    else -> {
                        // The generic message is used only when the server returned no text for an
                        // unlisted code.
                        if (it.errorMessage.isEmpty()) {
                            ToastUtil.showShort(getString(R.string.code_unknown))
                        } else {
                            ToastUtil.showShort(it.errorMessage)
                        }
                    }

                }
            })
    }

    companion object {
        private const val TAG = "EmailRegisterInputActivity"
        private const val EMAIL_ADDRESS = "emailAddress"


        /**
         * The EMAIL_ADDRESS extra is set here for initData to read.
         */
        fun startActivity(activity: AppCompatActivity, emailAddress: String) {
            Intent(activity, EmailFindPwdInputActivity::class.java).apply {
                putExtra(EMAIL_ADDRESS, emailAddress)
                activity.startActivity(this)
            }
        }

    }
}

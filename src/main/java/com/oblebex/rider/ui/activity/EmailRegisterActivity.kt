/*
 * Collects an email address, asks the user view model to send it a verification code, and moves on
 * to the code-entry screen. A debounced click saves the address, shows a loading dialog and calls
 * sendCode. The failure callback turns error codes into a dialog or a toast. The code screen is
 * opened by the verificationCodeData observer, not by the success callback. The screen also
 * listens for RegisterSucceedEvent so it can close once registration finishes later.
 */
package com.oblebex.rider.ui.activity

import com.gyf.immersionbar.ImmersionBar
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.util.Consumer
import androidx.lifecycle.ViewModelProvider
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseBindingActivity
import com.oblebex.rider.databinding.ActivityEmailRegisterBinding
import com.oblebex.rider.entity.event.RegisterSucceedEvent
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.model.UserViewModel
import com.oblebex.rider.ui.dialog.AccountExistsDialog
import com.oblebex.rider.utils.ToastUtil
import com.tlz.andbase.onEvent
import com.tlz.andbase.unregister

class EmailRegisterActivity : BaseBindingActivity<ActivityEmailRegisterBinding>() {

    /**
     * Saved when next is clicked, so the account-exists dialog and the next screen use the
     * submitted address even if the field changes afterwards.
     */
    private var mEmailAddress = ""

    private val userModel by lazy {
        ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(UserViewModel::class.java)
    }

    private fun checkInput() {
        val emailStr = mBinding.inputEmail.content
        // This is only a loose shape check: "a@" (two characters, contains "@") enables the
        // button, while "abc" does not.
        mBinding.tvNext.isEnabled = emailStr.length >= 2 && emailStr.contains("@")
    }

    @SuppressLint("SetTextI18n")
    private fun initListener() {
        // The code-entry screen posts this event after a successful registration, so this earlier
        // step closes too.
        onEvent(RegisterSucceedEvent::class) {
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
        mEmailAddress = mBinding.inputEmail.content

        userModel.sendCode(this, mEmailAddress, {
            hideLoadingDialog()
        }, {
            hideLoadingDialog()
            // Only 1007006 opens a dialog that offers login. The other listed codes show fixed
            // messages. Anything else shows the server message, or a generic one when that message
            // is empty.
            when (it.errorCode) {
                "1007006" -> {
                    showAccountExistsDialog()
                }

                "1007007" -> {
                    ToastUtil.showShort(getString(R.string.code_format_error))
                }

                "1009002" -> {
                    ToastUtil.showShort(getString(R.string.code_captcha_send_fail))
                }

                else -> {
                    if (it.errorMessage.isEmpty()) {
                        ToastUtil.showShort(getString(R.string.code_unknown))
                    } else {
                        ToastUtil.showShort(it.errorMessage)
                    }
                }
            }
        })
    }

    private fun showAccountExistsDialog() {
        val dialog = AccountExistsDialog(
            this,
            getString(R.string.register_account_exists),
            getString(R.string.register_account_exists_desc, mEmailAddress),
            getString(R.string.register_account_exists_login),
            Consumer<String> {
                // Switches to login and closes this screen; the consumer's string argument is not
                // used.
                EmailLoginActivity.startActivity(this)
                finish()
            }
        )
        dialog.show()
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).init()
    }

    override fun initView(rootView: View, savedInstanceState: Bundle?) {
        initListener()
    }

    override fun initViewModel() {
        super.initViewModel()
        userModel.verificationCodeData.observe(this) {
            // Passes mEmailAddress as set by the latest click, not the current text in the field.
            EmailRegisterInputActivity.startActivity(this, mEmailAddress)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the onEvent registration in initListener so the listener does not outlive the
        // activity.
        unregister(RegisterSucceedEvent::class)
    }

    companion object {

        private const val TAG = "EmailRegisterActivity"

        fun startActivity(activity: AppCompatActivity) {
            val intent = Intent(activity, EmailRegisterActivity::class.java)
            activity.startActivity(intent)
        }
    }
}

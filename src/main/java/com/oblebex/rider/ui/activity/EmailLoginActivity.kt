/*
 * Email and password login screen. The login button is enabled only when the email has at least 2
 * characters and contains "@", and the password has 8 to 20 characters. A login click reports an
 * event, shows a loading dialog and calls UserViewModel.login. The resulting token arrives through
 * the userToken LiveData; its observer stores the token globally and in preferences, opens
 * MainActivity and posts LoginSucceedEvent. This screen subscribes to that same event to finish
 * itself and unsubscribes in onDestroy.
 */
package com.oblebex.rider.ui.activity

import com.gyf.immersionbar.ImmersionBar
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseBindingActivity
import com.oblebex.rider.base.ContextProvider
import com.oblebex.rider.databinding.ActivityEmailLoginBinding
import com.oblebex.rider.entity.event.LoginSucceedEvent
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.model.GlobalValue
import com.oblebex.rider.model.UserViewModel
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.EventReportHelper
import com.oblebex.rider.utils.ToastUtil
import com.oblebex.rider.utils.PreferenceUtil
import com.tlz.andbase.onEvent
import com.tlz.andbase.post
import com.tlz.andbase.unregister

/**
 * 邮箱登录
 */
class EmailLoginActivity : BaseBindingActivity<ActivityEmailLoginBinding>() {

    private val userModel by lazy {
        ViewModelProvider(
            this,
            ViewModelProvider.NewInstanceFactory()
        )[UserViewModel::class.java]
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).init()
    }

    override fun initView(rootView: View, savedInstanceState: Bundle?) {
        initListener()
    }

    override fun initViewModel() {
        super.initViewModel()
        // Login is completed by this observer, not by onSuccess, which only hides the dialog. Each
        // new token value repeats the store, navigate and post sequence.
        userModel.userToken.observe(this) {
            GlobalValue.userToken = it.access_token
            GlobalValue.login = true

            // 将 userToken 存入
            PreferenceUtil.putString(
                ContextProvider.applicationContext,
                Constant.TOKEN,
                it.access_token
            )
            MainActivity.startActivity(this)
            // The posted event is received by the subscription in initListener, which finishes
            // this screen after MainActivity has been started.
            post(LoginSucceedEvent())
        }
    }

    private fun checkInput() {
        val account = mBinding.inputEmail.content
        val isInputAccount = account.length >= 2 && account.contains("@")
        val isPasswordValidString = mBinding.inputPwd.content.length in 8..20
        mBinding.tvLogin.isEnabled =
            isInputAccount && isPasswordValidString
    }

    private fun initListener() {
        // Subscribed here and removed in onDestroy, so the handler is active only for this
        // instance's lifetime.
        onEvent(LoginSucceedEvent::class) {
            finish()
        }

        mBinding.ibBack.setOnClickListener(debounce(500L) { finish() })
        mBinding.tvLogin.setOnClickListener(debounce(500L) { onLoginClick() })
        mBinding.tvPwdForget.setOnClickListener(debounce(500L) { onPwdForgetClick() })
        mBinding.inputEmail.setOnAfterTextChanged {
            checkInput()
        }
        mBinding.inputPwd.setOnAfterTextChanged {
            checkInput()
        }
    }

    private fun onLoginClick() {
        EventReportHelper.onEvent("安卓直接登录")
        showLoadingDialog()
        val account = mBinding.inputEmail.content
        val password = mBinding.inputPwd.content

        // The password is passed before the account, matching the parameter order of login.
        userModel.login(
            this,
            password,
            account,
            onSuccess = {
                hideLoadingDialog()
            }, onFail = {
                hideLoadingDialog()
                when (it.errorCode) {
                    "1007002" -> ToastUtil.showShort(getString(R.string.code_pwd_error))
                    "1007007" -> ToastUtil.showShort(getString(R.string.code_format_error))
                    "1007001" -> ToastUtil.showShort(getString(R.string.code_user_not_exists))
                    else -> {
                        // The generic message is used only when an unlisted error code comes with
                        // no text from the server.
                        if (it.errorMessage.isEmpty()) {
                            ToastUtil.showShort(getString(R.string.code_unknown))
                        } else {
                            ToastUtil.showShort(it.errorMessage)
                        }
                    }

                }
            }
        )
    }

    private fun onPwdForgetClick() {
        EmailFindPwdActivity.startActivity(this)
    }

    companion object {
        private const val TAG = "EmailLoginActivity"


        fun startActivity(activity: AppCompatActivity) {
            Intent(activity, EmailLoginActivity::class.java).apply {
                // With CLEAR_TOP and SINGLE_TOP, an existing login screen in the task is reused
                // and the screens above it are closed. Returning from the password reset flow
                // therefore lands on the existing instance rather than stacking a new one.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(this)
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Calling this after super.onDestroy still removes the LoginSucceedEvent subscription, so
        // a later post cannot call finish on a destroyed activity.
        unregister(LoginSucceedEvent::class)
    }
}

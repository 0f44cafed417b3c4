/*
 * Shows account-setting rows for email, password and Google sign-in, and rewrites each row's
 * description whenever the application-scoped user view model publishes new user info. Taps on
 * each row are debounced by 500 ms, then routed on the current user info: email goes through a
 * confirm dialog to the reset-email auth screen, password may need a confirmation first, and
 * Google either binds or unbinds. Binding runs the Google sign-in through LoginSDKHelper with
 * googleLauncher, then passes the returned access token to the view model while a loading dialog
 * is shown.
 */
package com.oblebex.rider.ui.account

import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.facade.annotation.Route
import com.oblebex.rider.entity.UserInfo
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.extensions.obtainApplicationScopeViewModel
import com.oblebex.rider.extensions.ResUtil
import com.oblebex.rider.extensions.viewLifecycleScope
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.lib_sdk_global.databinding.FragmentAccountSettingBinding
import com.oblebex.rider.login.LoginSDKHelper
import com.oblebex.rider.login.activity.AuthActivity
import com.oblebex.rider.login.activity.AuthType
import com.oblebex.rider.model.UserViewModel
import com.oblebex.rider.repo.network.CustomException
import com.oblebex.rider.ui.dialog.BaseCommonDialog
import com.oblebex.rider.ui.login.ThirdAppType
import com.oblebex.rider.utils.ToastUtil
import kotlinx.coroutines.launch

@Route(path = "/account/settings/fragment")
class AccountSettingFragment : BaseAccountSettingFragment<FragmentAccountSettingBinding>() {
    private val userModel by lazy {
        // Resolved lazily on first use; the non-null assertion throws if the view model lookup
        // returns null.
        obtainApplicationScopeViewModel(UserViewModel::class.java)!!
    }

    // Activity result launcher for Google Sign-In
    val googleLauncher: ActivityResultLauncher<IntentSenderRequest> = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        activity?.let { act ->
            LoginSDKHelper.handleSignInIntentResult(act, result.data, viewLifecycleOwner.lifecycleScope)
        }
    }

    /**
     * Observing with viewLifecycleOwner ties updates to the view's lifetime; a null user info
     * value would throw at the assertion.
     */
    override fun initView(rootView: View) {
        // 监听用户信息变化
        userModel.userInfo.observe(viewLifecycleOwner) { userInfo ->
            refreshView(userInfo!!)
        }
    }

    override fun initEvent() {
        // 常规绑定方式
        val emailClick = debounce(500L) { _: View -> onEmailClick() }
        // Each row gets its own debounced wrapper, so fast taps on one row do not block a tap on
        // another.
        mBinding.emailItem.setOnClickListener { emailClick(it) }

        val passwordClick = debounce(500L) { _: View -> onPasswordClick() }
        mBinding.passwordItem.setOnClickListener { passwordClick(it) }

        val googleClick = debounce(500L) { _: View -> onGoogleItemClick() }
        mBinding.googleItem.setOnClickListener { googleClick(it) }
    }

    override fun initData() {
    }

    private fun onEmailClick() {
        val context = requireContext()
        // 点击邮箱
        BaseCommonDialog.create(context).icon(R.drawable.ic_security).title(R.string.has_bound_email)
            .subTitle(mBinding.emailItem.desc?.toString() ?: "")
            .negativeBtn(R.string.btn_cancel) {
            }.positiveBtn(R.string.rebind_phone_number) {
                // Only the positive button leads anywhere; cancel passes an empty action.
                AuthActivity.start(context, AuthType.RESET_EMAIL)
            }.show()
    }

    private fun onPasswordClick() {
        // Missing user info counts as no password, so the reset screen opens without asking first.
        val isPwd = userModel.userInfo.value?.isPwd ?: false
        if (isPwd) {
            confirmResetPassword {
                resetPassword()
            }
        } else {
            resetPassword()
        }
    }

    private fun onGoogleItemClick() {
        // 判断用户是否绑定Google
        val isBindGoogle = userModel.userInfo.value?.isBindGoogleId == true
        if (isBindGoogle) {
            unbindGoogle()
        } else {
            bindGoogle()
        }
    }

    private fun refreshView(userInfo: UserInfo) {
        // Email counts as bound only when the flag is true and an address exists, so a true flag
        // with a null or empty mail still shows the not-bound text.
        val isBindEmail = userInfo.isBindMail == true && !userInfo.mail.isNullOrEmpty()

        mBinding.emailItem.desc = if (isBindEmail) {
            userInfo.mail
        } else {
            getString(R.string.my_profile_not_bound)
        }

        // Treats null the same as false, so the row reads as not set.
        val isBindPassword = userInfo.isPwd == true
        mBinding.passwordItem.desc = if (isBindPassword) {
            getString(R.string.has_set)
        } else {
            getString(R.string.not_set)
        }

        val isBindGoogle = userInfo.isBindGoogleId == true
        mBinding.googleItem.desc = if (isBindGoogle) {
            getString(R.string.my_profile_bound)
        } else {
            getString(R.string.my_profile_not_bound)
        }
    }

    private fun resetPassword() {
        AuthActivity.start(requireContext(), AuthType.RESET_PASSWORD)
    }

    private fun bindGoogle() {
        showLoadingDialog()
        // Requires the host activity to be an AppCompatActivity; the cast throws if it is not or
        // if the fragment is detached.
        val activity = activity as AppCompatActivity
        LoginSDKHelper.loginGoogle(activity,
            ResUtil.getString(R.string.google_web_client_id),
            ResUtil.getString(R.string.google_nonce),
            viewLifecycleScope,
            object : LoginSDKHelper.LoginCallback {
                override fun onSucceed(accessToken: String) {
                    viewLifecycleScope.launch {
                        // runCatching keeps a failed bind from escaping the coroutine, so the
                        // loading dialog below is still hidden.
                        runCatching {
                            userModel.bindGoogle(accessToken)
                        }.onFailure {
                            // Only a CustomException with this exact code gets the explanatory
                            // dialog; every other failure falls back to a toast.
                            if (it is CustomException && it.errorCode == "1003014") {
                                BaseCommonDialog.create(requireContext())
                                    .title(R.string.user_view_model_bind_fail)
                                    .content(R.string.google_has_bound_tips)
                                    .positiveBtn(R.string.i_known)
                                    .show()
                            } else {
                                ToastUtil.showShortFail(getString(R.string.user_view_model_bind_fail))
                            }
                        }
                        // Runs after both success and failure because the failure was caught
                        // above.
                        hideLoadingDialog()
                    }
                }

                // Sign-in itself failed, so no token reached the server; close the loading dialog
                // opened before sign-in.
                override fun onFail() {
                    hideLoadingDialog()
                    ToastUtil.showShortFail(getString(R.string.user_view_model_bind_fail))
                }
            }, googleLauncher)
    }


    private fun unbindGoogle() {
        // Unbinding only starts after the user confirms the dialog named with the Google label.
        confirmUnbind(getString(R.string.google)) {
            viewLifecycleScope.launch {
                // Only the failure case is handled here; success leaves any view refresh to the
                // userInfo observer.
                withLoadingResult {
                    userModel.unbind(ThirdAppType.GOOGLE)
                }.onFailure {
                    ToastUtil.showShortFail(getString(R.string.unbind_fail))
                }
            }
        }
    }
}

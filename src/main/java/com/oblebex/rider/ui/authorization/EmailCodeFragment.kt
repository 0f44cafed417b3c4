/*
 * Runs an email verification-code screen shared by sign-up, forgotten password, password reset,
 * email change and first email binding. initView reads a page type from the arguments, and
 * together with authType from the base class it picks the title, the button text, which userModel
 * call sends the code, which call checks it and where the screen goes next. Sending and checking
 * both run in viewLifecycleScope inside withLoadingResult. Failures pass through handleThrowable,
 * which maps server error codes to a field error, a toast or a dialog. pageType is lateinit, so
 * anything that reads it must run after initView.
 */
package com.oblebex.rider.ui.authorization

import android.content.Intent
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.util.Consumer
import androidx.core.view.isVisible
import com.oblebex.rider.extensions.viewLifecycleScope
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.login.activity.AuthActivity
import com.oblebex.rider.login.activity.AuthType
import com.oblebex.rider.login.activity.EmailVerifyType
import com.oblebex.rider.login.activity.PageType
import com.oblebex.rider.login.activity.emailFieldState
import com.oblebex.rider.repo.network.CustomException
import com.oblebex.rider.ui.dialog.AccountExistsDialog
import com.oblebex.rider.ui.login.ThirdAppType
import com.oblebex.rider.ui.login.verifyCodeFieldState
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.ToastUtil
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class EmailCodeFragment : BaseEmailAuthFragment() {

    /**
     * Assigned only in initView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var pageType: PageType

    private fun handleThrowable(e: Throwable, elseAction: () -> Unit) {
        // A throwable that is not a CustomException gives a null code and falls to elseAction, so
        // each caller supplies its own fallback toast. Code "1007006" depends on the page: sign-up
        // offers the existing-account dialog, binding marks the email field, and any other page
        // uses the fallback.
        when ((e as? CustomException)?.errorCode) {
            "1003009" -> {
                mBinding.editText1.setErrorTips(getString(R.string.email_has_bound))
            }

            "1007001" -> {
                ToastUtil.showShort(getString(R.string.code_user_not_exists))
            }

            "1003003" -> {
                mBinding.editText2.setErrorTips(getString(R.string.code_captcha_code_error))
            }

            "1007006" -> {
                when (pageType) {
                    PageType.SIGN_UP -> showAccountExistsDialog()
                    PageType.BIND_EMAIL -> {
                        mBinding.editText1.setErrorTips(getString(R.string.email_has_bound))
                    }

                    else -> elseAction()
                }
            }

            "1007007" -> {
                mBinding.editText1.setErrorTips(getString(R.string.email_format_error))
            }

            "1003013" -> {
                // Only a CustomException can produce a non-null code here, so the cast holds, and
                // the server's own message is shown under the code field.
                mBinding.editText2.setErrorTips((e as CustomException).errorMessage)
            }

            else -> elseAction()
        }
    }

    private fun onCodeVerifyFailure(e: Throwable) {
        LogHelper.loge(TAG, "onCodeVerifyFailure ${e.message}")
        handleThrowable(e) {
            ToastUtil.showShortFail(getString(R.string.code_unknown))
        }
    }

    /**
     * data is whatever verifyEmail returned. In the branches that use it, it is read as a String
     * and handed to the next screen, either as the password-setting code or as the uuid of the
     * bind page.
     */
    private fun onCodeVerifySucceed(email: String, data: Any?) {
        val code = data as? String
        when (authType) {
            AuthType.SIGN_UP -> navigate(SetPasswordFragment.newInstance(email, code!!))
            AuthType.FORGET_PASSWORD -> navigate(SetPasswordFragment.newInstance(email, code!!))
            AuthType.RESET_PASSWORD -> replace(SetPasswordFragment.newInstance(email, code!!))
            AuthType.RESET_EMAIL -> {
                // On the verify page, success opens this fragment again for binding. newInstance
                // maps the BIND_EMAIL ordinal to PageType.BIND_EMAIL, and that page later passes
                // the code to resetEmail as its uuid.
                when (pageType) {
                    // 校验邮箱
                    PageType.VERITY_EMAIL -> {
                        // 验证成功需要绑定新邮箱
                        replace(newInstance(AuthType.BIND_EMAIL.ordinal, code!!))
                    }

                    PageType.BIND_EMAIL -> {
                        // 修改邮箱成功
                        forceReLogin()
                    }

                    else -> {
                        LogHelper.loge(
                            TAG,
                            "onCodeVerifySucceed invalid type $authType $pageType",
                        )
                    }
                }
            }

            AuthType.BIND_EMAIL -> {
                // 绑定邮箱成功
                ToastUtil.showShortSucceed(getString(R.string.bind_email_success))
                start2MainPage()
            }

            else -> {
                LogHelper.loge(
                    TAG,
                    "onCodeVerifySucceed invalid type $authType $pageType",
                )
            }
        }
    }

    /**
     * Checks the email format before any network call. Once the code is sent, it starts the
     * countdown on the code field and then runs onSuccess. initView uses onSuccess to focus the
     * code field, and the resend button passes nothing.
     */
    private fun requestVerifyCode(onSuccess: suspend () -> Unit = {}) {
        viewLifecycleScope.launch {
            val email = mBinding.editText1.text
            if (!isEmailValid(email)) {
                mBinding.editText1.setErrorTips(getString(R.string.feedback_input_email_tip))
                return@launch
            }
            val result = withLoadingResult { sendVerifyCode(email) }
            if (result.isSuccess) {
                mBinding.editText2.startCountdown()
                onSuccess()
            }
            // For example, a send failing with "1007007" marks the email field as badly formatted
            // instead of showing the generic send-failure toast.
            result.exceptionOrNull()?.let {
                val customException = it as? CustomException
                val errorCode = customException?.errorCode
                LogHelper.loge(TAG, "requestVerifyCode $pageType failed $errorCode ${it.message}")
                handleThrowable(it) {
                    ToastUtil.showShortFail(getString(R.string.code_captcha_send_fail))
                }
            }
        }
    }

    /**
     * Only SIGN_UP uses a callback API. suspendCancellableCoroutine bridges it: the first callback
     * resumes normally and the second resumes with the error, so the caller sees a failure just as
     * it does from the other, suspending sends. An authType or pageType with no matching case
     * throws IllegalStateException.
     */
    private suspend fun sendVerifyCode(email: String) {
        when (authType) {
            AuthType.SIGN_UP -> {
                suspendCancellableCoroutine { cont ->
                    userModel.sendCode(
                        null,
                        email,
                        { cont.resume(Unit) },
                        { cont.resumeWithException(it) },
                    )
                }
            }

            AuthType.FORGET_PASSWORD -> {
                userModel.sendEmailCode(email, EmailVerifyType.FORGET_PASSWORD)
            }

            AuthType.RESET_PASSWORD -> {
                userModel.sendEmailCode(email, EmailVerifyType.RESET_PASSWORD)
            }

            AuthType.RESET_EMAIL -> {
                when (pageType) {
                    PageType.VERITY_EMAIL -> userModel.sendEmailCode(
                        email,
                        EmailVerifyType.RESET_EMAIL,
                    )

                    PageType.BIND_EMAIL -> {
                        userModel.sendBindEmailCode(email)
                    }

                    else -> throw IllegalStateException("invalid type $authType $pageType")
                }
            }

            AuthType.BIND_EMAIL -> {
                userModel.sendEmailCode(email, EmailVerifyType.BIND_EMAIL)
            }

            else -> throw IllegalStateException("unknown authType $authType")
        }
    }

    /**
     * The message includes the email that was typed in. Its positive action opens AuthActivity in
     * login mode with FLAG_ACTIVITY_SINGLE_TOP.
     */
    private fun showAccountExistsDialog() {
        val ctx = requireContext()
        val title = getString(R.string.register_account_exists)
        val message = getString(R.string.register_account_exists_desc, mBinding.editText1.text)
        val negativeButtonText = getString(R.string.register_account_exists_login)
        val positiveButtonListener: Consumer<String> = Consumer {
            val context = requireContext()
            val intent = Intent(context, AuthActivity::class.java).apply {
                putExtra("key_auth_type", AuthType.LOGIN.ordinal)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            context.startActivity(intent)
        }
        AccountExistsDialog(
            ctx,
            title,
            message,
            negativeButtonText,
            positiveButtonListener,
        ).show()
    }

    /**
     * Chooses the check call the same way sendVerifyCode chooses the send call, and returns its
     * result for onCodeVerifySucceed. Binding during an email change passes the uuid from the
     * arguments, or an empty string if it is absent. A first email binding passes the activity
     * intent's "key_token" and ThirdAppType.GOOGLE.
     */
    private suspend fun verifyEmail(email: String, code: String): Any {
        return when (authType) {
            AuthType.SIGN_UP -> userModel.verifyEmail(email, code, EmailVerifyType.REGISTER)
            AuthType.FORGET_PASSWORD -> userModel.verifyEmail(
                email,
                code,
                EmailVerifyType.FORGET_PASSWORD,
            )

            AuthType.RESET_PASSWORD -> userModel.verifyEmail(
                email,
                code,
                EmailVerifyType.RESET_PASSWORD,
            )

            AuthType.RESET_EMAIL -> {
                when (pageType) {
                    PageType.VERITY_EMAIL -> userModel.verifyEmail(
                        email,
                        code,
                        EmailVerifyType.RESET_EMAIL,
                    )

                    PageType.BIND_EMAIL -> {
                        userModel.resetEmail(email, code, arguments?.getString(KEY_UUID) ?: "")
                    }

                    else -> throw IllegalStateException("invalid type $authType $pageType")
                }
            }

            AuthType.BIND_EMAIL -> {
                userModel.firstBindEmail(
                    email,
                    code,
                    activity?.intent?.getStringExtra("key_token") ?: "",
                    ThirdAppType.GOOGLE,
                )
            }

            else -> {
                throw IllegalStateException("unknown authType:$authType")
            }
        }
    }

    private val titleText: String
        get() = when (pageType) {
            PageType.SIGN_UP -> getString(R.string.register)
            PageType.VERITY_EMAIL -> getString(R.string.verify_email)
            PageType.BIND_EMAIL -> getString(R.string.bind_email)
        }

    private val actionBtnText: String
        get() = when (pageType) {
            PageType.BIND_EMAIL -> getString(R.string.bind)
            else -> getString(R.string.register_next)
        }

    /**
     * True only on the verify page of an email change or a password reset, where the field is
     * prefilled with the signed-in user's mail. For example, RESET_EMAIL with VERITY_EMAIL gives
     * true, while RESET_EMAIL with BIND_EMAIL gives false.
     */
    private val autoSendCode: Boolean
        get() = when (authType) {
            AuthType.RESET_EMAIL -> {
                pageType == PageType.VERITY_EMAIL
            }

            AuthType.RESET_PASSWORD -> {
                pageType == PageType.VERITY_EMAIL
            }

            else -> {
                false
            }
        }

    override fun initEvent() {
        super.initEvent()

        // The code field's request button resends the code with no follow-up action.
        mBinding.editText2.setOnRequestVerifyCodeListener {
            requestVerifyCode()
        }
    }

    override fun initView(rootView: View) {
        super.initView(rootView)

        // Bundle.getInt returns 0 for a missing key, so a missing page type picks the first entry.
        // Only null arguments or an out-of-range index fall back to SIGN_UP.
        pageType = arguments?.getInt(KEY_PAGE_TYPE)
            ?.let { ty -> PageType.entries.getOrNull(ty) }
            ?: PageType.SIGN_UP

        mBinding.tvTitle.text = titleText
        mBinding.tvTips.isVisible = authType == AuthType.SIGN_UP
        mBinding.tvTips.text = getString(R.string.register_email_tip)
        mBinding.editText2.applyState(verifyCodeFieldState())
        mBinding.tvResetPassword.isVisible = false
        mBinding.tvChangeMode.isVisible = false
        mBinding.actionBtn.text = actionBtnText

        // In auto-send mode the code is requested at once. After it is sent, the screen waits 200
        // ms and then opens the keyboard on the code field. This branch does not call
        // onInputTextChanged, so the enabled states are set only when the text first changes.
        if (autoSendCode) {
            val email = userModel.userInfo.value?.mail ?: ""
            mBinding.editText1.applyState(emailFieldState(email, true))
            requestVerifyCode {
                delay(200)
                showSoftInputFromWindow(mBinding.editText2)
            }
        } else {
            // Manual mode starts with an empty email field, focuses it and sets the initial
            // enabled states.
            mBinding.editText1.applyState(emailFieldState())
            showSoftInputFromWindow(mBinding.editText1)
            onInputTextChanged()
        }
    }

    /**
     * Sends the typed code for checking. On success the result goes to onCodeVerifySucceed. On
     * failure, handleThrowable runs with a generic unknown-error toast as the fallback.
     */
    override fun onActionBtnClicked() {
        viewLifecycleScope.launch {
            val email = mBinding.editText1.text
            val result = withLoadingResult {
                verifyEmail(email, mBinding.editText2.text)
            }
            if (result.isSuccess) {
                onCodeVerifySucceed(email, result.getOrNull())
            }
            result.exceptionOrNull()?.let {
                onCodeVerifyFailure(it)
            }
        }
    }

    /**
     * These checks only test for empty text; the email format is checked later, in
     * requestVerifyCode. The code field is enabled only once the email is non-empty, and the
     * action button needs both fields filled.
     */
    override fun onInputTextChanged() {
        val email1Ok = mBinding.editText1.text.isNotEmpty()
        mBinding.editText2.isEnabled = email1Ok

        val codeOk = mBinding.editText2.text.isNotEmpty()
        mBinding.actionBtn.isEnabled = email1Ok && codeOk
    }

    companion object {
        private const val KEY_PAGE_TYPE = "key_page_type"
        private const val KEY_UUID = "key_uuid"
        private const val TAG = "EmailCodeFragment"

        /**
         * Turns an AuthType ordinal into a page. SIGN_UP maps to the sign-up page and BIND_EMAIL
         * to the bind page; every other type, such as forgotten password, password reset or email
         * change, starts on the verify page. uuid defaults to empty and is read only by the
         * resetEmail branch of verifyEmail.
         */
        fun newInstance(authType: Int, uuid: String = ""): EmailCodeFragment {
            val fragment = EmailCodeFragment()
            val pageType = when (authType) {
                AuthType.SIGN_UP.ordinal -> PageType.SIGN_UP
                AuthType.BIND_EMAIL.ordinal -> PageType.BIND_EMAIL
                else -> PageType.VERITY_EMAIL
            }
            fragment.arguments = bundleOf(
                KEY_PAGE_TYPE to pageType.ordinal,
                KEY_UUID to uuid,
            )
            return fragment
        }
    }
}

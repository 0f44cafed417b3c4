/*
 * Runs the entry screen where a user picks email registration, email login, Google sign-in or
 * Facebook sign-in. The email options only open other screens. The social options show a loading
 * dialog and hand off to LoginSDKHelper, whose callback passes the returned token to
 * UserViewModel. When the view model's userToken emits, the token is stored globally and in
 * preferences, MainActivity opens, and a LoginSucceedEvent is posted, which this screen also
 * listens for so that it finishes itself. The coroutine job and the Facebook CallbackManager are
 * created in initView, and the job is cancelled in onDestroy.
 */
package com.oblebex.rider.ui.activity

import com.gyf.immersionbar.ImmersionBar
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.util.Consumer
import androidx.lifecycle.ViewModelProvider
import com.oblebex.libloginshare.LoginSDKHelper
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseBindingActivity
import com.oblebex.rider.base.ContextProvider
import com.oblebex.rider.databinding.ActivityLoginRegisterBinding
import com.oblebex.rider.entity.UserToken
import com.oblebex.rider.entity.event.LoginSucceedEvent
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.model.GlobalValue
import com.oblebex.rider.model.UserViewModel
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.EventReportHelper
import com.oblebex.rider.utils.PreferenceUtil
import com.oblebex.rider.utils.ToastUtil
import com.facebook.CallbackManager
import com.tlz.andbase.onEvent
import com.tlz.andbase.post
import com.tlz.andbase.unregister
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class LoginRegisterActivity : BaseBindingActivity<ActivityLoginRegisterBinding>() {

    /**
     * Created on first use. NewInstanceFactory needs UserViewModel to have a no-argument
     * constructor.
     */
    private val userModel by lazy { ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(UserViewModel::class.java) }
    private lateinit var scope: CoroutineScope
    private lateinit var job: Job
    private lateinit var loginCallbackManager: CallbackManager
    companion object {
        private const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
        private const val NONCE = "M2podjQ1Nmo0dmg1djY0a2o1dG4zMmw="

        fun startActivity(activity: AppCompatActivity) {
            activity.startActivity(Intent(activity, LoginRegisterActivity::class.java))
        }
    }

    /**
     * initData must run before initListener so that the lateinit scope and loginCallbackManager
     * exist before any button can be tapped.
     */
    override fun initView(rootView: View, savedInstanceState: Bundle?) {
        initData()
        initListener()
    }

    private fun initData() {
        job = Job()
        scope = CoroutineScope(job)
        loginCallbackManager = CallbackManager.Factory.create()
    }

    private fun initListener() {


        // Finishes on any LoginSucceedEvent, including the one this screen posts from its own
        // userToken observer, so the login screen leaves the back stack once login completes.
        onEvent(LoginSucceedEvent::class) {
            finish()
        }

        this.mBinding.apply {
            tvEmailRegister.setOnClickListener(debounce(500) { onEmailRegister() })
            tvEmailLogin.setOnClickListener(debounce(500) { onEmailLogin() })
            ibGoogleLogin.setOnClickListener(debounce(500) { onGoogleLogin() })
            ibFacebookLogin.setOnClickListener(debounce(500) { onFacebookLogin() })
        }
    }

    private fun onEmailLogin() {
        EmailLoginActivity.startActivity(this)
    }

    private fun onEmailRegister() {
        EventReportHelper.onEvent("安卓注册")
        EmailRegisterActivity.startActivity(this)
    }

    private fun onFacebookLogin() {
        showLoadingDialog()
        LoginSDKHelper.loginFacebook(this, loginCallbackManager, mLoginCallback)
    }

    private fun onGoogleLogin() {
        EventReportHelper.onEvent("安卓谷歌登录")
        showLoadingDialog()
        LoginSDKHelper.loginGoogle(this, WEB_CLIENT_ID, NONCE, scope, mLoginCallback)
    }

    private val mLoginCallback = object : LoginSDKHelper.LoginCallback {
        override fun onSucceed(accessToken: String) {
            // The success consumer only hides the dialog, and the move to MainActivity is driven
            // by the userToken observer in initViewModel. On failure, an error with an empty
            // message falls back to the generic unknown-code toast.
            userModel.authGoogle(mActivity, accessToken, Consumer<UserToken> { hideLoadingDialog() }) { e ->
                hideLoadingDialog()
                e.errorCode
                if (e.errorMessage.isEmpty()) {
                    ToastUtil.showShort(getString(R.string.code_unknown))
                } else {
                    ToastUtil.showShort(e.errorMessage)
                }
            }
        }

        override fun onFail() {
            hideLoadingDialog()
            ToastUtil.showShort(getString(R.string.auth_fail))
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        // Order matters here: the token is saved to GlobalValue and preferences before
        // MainActivity starts, and the event posted last closes this screen.
        userModel.userToken.observe(this) {
            GlobalValue.userToken = it.access_token
            GlobalValue.login = true
            PreferenceUtil.putString(ContextProvider.applicationContext, Constant.TOKEN, it.access_token)
            MainActivity.startActivity(this)
            post(LoginSucceedEvent())

        }
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).init()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The Facebook sign-in result reaches the callback passed to loginFacebook through this
        // forwarding to the CallbackManager, before the normal superclass handling.
        loginCallbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job stops any coroutine the Google sign-in started in scope, and
        // unregistering removes the event listener added in initListener.
        job.cancel()
        unregister(LoginSucceedEvent::class)
    }

}

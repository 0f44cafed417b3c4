/*
 * Offers the sign-in choices: the email buttons open AuthActivity with the matching type, while
 * Google and Facebook go through LoginSDKHelper and report to one shared callback that exchanges
 * the access token through UserViewModel. When the view model's userToken emits, the token is
 * stored, the main screen opens and a LoginSucceedEvent is posted, which this activity also
 * listens for in order to finish. A muted, looping background video is built in onStart and torn
 * down in onStop.
 */
package com.oblebex.rider.login.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.oblebex.rider.base.BaseBindingActivity
import com.oblebex.rider.base.ContextProvider
import com.oblebex.rider.entity.event.LoginSucceedEvent
import com.oblebex.rider.extensions.ResUtil
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.lib_sdk_global.databinding.ActivityLoginRegisterBinding
import com.oblebex.rider.login.LoginSDKHelper
import com.oblebex.rider.model.GlobalValue
import com.oblebex.rider.model.UserViewModel
import com.oblebex.rider.ui.login.ThirdAppType
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.EventReportHelper
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.PreferenceUtil
import com.oblebex.rider.utils.ToastUtil
import com.facebook.CallbackManager
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ExoPlayer
import com.tlz.andbase.onEvent
import com.tlz.andbase.post
import com.tlz.andbase.unregister
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 登陆注册页
 */
@Route(path = "/login/activity")
internal class LoginRegisterActivity : BaseBindingActivity<ActivityLoginRegisterBinding>() {

    /**
     * Non-null only between onStart and onStop, so calls on it stay null-safe.
     */
    private var mExoPlayer: ExoPlayer? = null

    private lateinit var loginCallbackManager: CallbackManager

    internal val userModel by lazy {
        ViewModelProvider(this, ViewModelProvider.NewInstanceFactory())[UserViewModel::class.java]
    }

    /**
     * Registered as a property initializer so it exists before the activity starts; the returned
     * intent goes to LoginSDKHelper with the scope made in initData.
     */
    val googleLauncher: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            val data = result.data
            LoginSDKHelper.handleSignInIntentResult(this, data, scope)
        }

    private val mLoginCallback = object : LoginSDKHelper.LoginCallback {
        override fun onFail() {
            hideLoadingDialog()
            ToastUtil.showShort(getString(R.string.auth_fail))
        }

        override fun onSucceed(accessToken: String) {
            lifecycleScope.launch {
                // runCatching routes a thrown error to onFailure, so the loader is hidden at the
                // end in both outcomes.
                runCatching {
                    userModel.authLogin(ThirdAppType.GOOGLE, accessToken)
                }.onSuccess { user ->
                    if (user.isBindMobile != true) {
                        AuthActivity.start(this@LoginRegisterActivity, AuthType.BIND_EMAIL) {
                            putExtra(AuthActivity.KEY_TOKEN, accessToken)
                        }
                    }
                }.onFailure {
                    // Falls back to the generic unknown-error text when the exception has no
                    // message.
                    it.message?.let { it1 -> ToastUtil.showShortFail(it1) }
                        ?: ToastUtil.showShortFail(getString(R.string.code_unknown))
                }
                hideLoadingDialog()
            }
        }
    }

    override fun isBlackBg(): Boolean {
        return true
    }

    override fun isFitsSystemWindows(): Boolean {
        return false
    }

    /**
     * Both are created in initData from initView; onDestroy cancels the job, which cancels
     * coroutines launched in scope.
     */
    private lateinit var job: Job
    private lateinit var scope: CoroutineScope

    private fun initData() {
        job = Job()
        scope = CoroutineScope(job)
        // This manager must also receive onActivityResult below for the Facebook result to be
        // delivered.
        loginCallbackManager = CallbackManager.Factory.create()
    }

    private fun initListener() {
        // Closes this screen once any sender posts LoginSucceedEvent, including this activity's
        // own token observer.
        onEvent<LoginSucceedEvent> {
            finish()
        }

        // Each button ignores repeated taps within 500 ms.
        mBinding.tvEmailRegister.setOnClickListener(debounce(500L) { onEmailRegister() })
        mBinding.tvEmailLogin.setOnClickListener(debounce(500L) { onEmailLogin() })
        mBinding.ibGoogleLogin.setOnClickListener(debounce(500L) { onGoogleLogin() })
        mBinding.ibFacebookLogin.setOnClickListener(debounce(500L) { onFacebookLogin() })
    }

    private fun onEmailLogin() {
        AuthActivity.start(this, AuthType.LOGIN)
    }

    private fun onEmailRegister() {
        EventReportHelper.onEvent("安卓注册")
        AuthActivity.start(this, AuthType.SIGN_UP)
    }


    private fun onFacebookLogin() {
        showLoadingDialog()
        LoginSDKHelper.loginFacebook(this, loginCallbackManager, mLoginCallback)
    }

    private fun onGoogleLogin() {
        EventReportHelper.onEvent("安卓谷歌登录")
        showLoadingDialog()
        val webClientId = ResUtil.getString(R.string.google_web_client_id)
        val googleNonce = ResUtil.getString(R.string.google_nonce)
        LoginSDKHelper.loginGoogle(
            this,
            webClientId,
            googleNonce,
            scope,
            mLoginCallback,
            googleLauncher,
        )
    }

    override fun initView(rootView: View, savedInstanceState: Bundle?) {
        initData()
        initListener()
    }

    /**
     * Returns the playing player, or null when any step throws; the error is only logged.
     */
    private fun applyLoginStyle(mBinding: ActivityLoginRegisterBinding): ExoPlayer? {
        var player: ExoPlayer? = null
        try {
            val exoPlayer = ExoPlayer.Builder(this).build()
            val mediaItem = MediaItem.fromUri(Uri.parse("android.resource://${packageName}/${R.raw.phone_login}"))
            exoPlayer.setMediaItem(mediaItem)
            exoPlayer.prepare()
            exoPlayer.volume = 0f
            // repeat all
            exoPlayer.setRepeatMode(2)
            exoPlayer.playWhenReady = true
            player = exoPlayer
            mBinding.videoView.setPlayer(exoPlayer)
        } catch (e: Exception) {
            LogHelper.loge(TAG, "obtainStyledAttributes error ${e.message}")
        }
        return player
    }

    override fun onStart() {
        super.onStart()
        // A new player is built on every start, pairing with the release in onStop.
        mExoPlayer = applyLoginStyle(mBinding)
    }

    override fun onStop() {
        super.onStop()
        // Releasing and detaching the player on stop frees its resources while hidden; nulling the
        // field keeps onDestroy from touching it again.
        mExoPlayer?.pause()
        mExoPlayer?.stop()
        mExoPlayer?.release()
        mExoPlayer = null
        mBinding.videoView.setPlayer(null)
    }

    override fun initViewModel() {
        super.initViewModel()
        // On each emission the access token is saved in GlobalValue and in preferences under
        // Constant.TOKEN before navigating.
        userModel.userToken.observe(this) { response ->
            GlobalValue.userToken = response.access_token
            GlobalValue.login = true
            PreferenceUtil.putString(
                ContextProvider.applicationContext,
                Constant.TOKEN,
                response.access_token,
            )

            ARouter.getInstance().build("/main/activity").navigation()

            // This event also reaches the listener set in initListener, which finishes this
            // activity.
            post(LoginSucceedEvent())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards every result to the Facebook manager; Google results arrive through
        // googleLauncher instead.
        loginCallbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        mExoPlayer?.release()
        // Removes the LoginSucceedEvent listener registered in initListener.
        unregister<LoginSucceedEvent>()
    }

    companion object {
        private const val TAG = "LoginRegisterActivity"
    }
}

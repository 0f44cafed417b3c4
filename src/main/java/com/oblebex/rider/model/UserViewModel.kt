package com.oblebex.rider.model

import androidx.core.util.Consumer
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.oblebex.rider.R
import com.oblebex.rider.base.ContextProvider
import com.oblebex.rider.entity.UserInfo
import com.oblebex.rider.entity.UserToken
import com.oblebex.rider.entity.event.LoginSucceedEvent
import com.oblebex.rider.extensions.ResUtil
import com.oblebex.rider.login.activity.EmailVerifyType
import com.oblebex.rider.repo.network.ApiClient
import com.oblebex.rider.repo.network.CustomException
import com.oblebex.rider.repo.network.UserApi
import com.oblebex.rider.ui.login.ThirdAppType
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.PreferenceUtil
import com.tlz.andbase.post
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import kotlinx.coroutines.launch

/**
 * The account: sign-in, sign-up, codes, passwords, e-mail and third-party bindings, and the profile, on the
 * backend. Screens take it per activity, or application-wide where the profile must be shared.
 */
class UserViewModel : ViewModel() {
    /** Emits the session of a sign-in that screens hand on to the main screen. */
    val userToken = MutableLiveData<UserToken>()

    /** Emits the address a code was sent to. */
    val verificationCodeData = MutableLiveData<String>()

    /** The signed-in account's profile; starts from the one kept in the settings. */
    val userInfo = MutableLiveData<UserInfo?>(
        PreferenceUtil.getString(ContextProvider.applicationContext, Constant.USER_INFO)
            ?.let { Gson().fromJson(it, UserInfo::class.java) }
    )

    private val api: UserApi get() = ApiClient.create(UserApi::class.java)

    init {
        if (GlobalValue.login) viewModelScope.launch { runCatching { refreshUserInfo() } }
    }

    /** Runs a request for a callback caller, in the caller's lifecycle when it gives one. */
    private fun <T> launchRequest(
        owner: LifecycleOwner?,
        success: (T) -> Unit,
        error: (CustomException) -> Unit,
        block: suspend () -> T,
    ) {
        (owner?.lifecycleScope ?: viewModelScope).launch {
            val result = runCatching { block() }
            result.onSuccess(success)
            result.onFailure { error(it as? CustomException ?: CustomException(null, it.message ?: "")) }
        }
    }

    /** Sends a sign-up code. */
    fun sendCode(activity: LifecycleOwner?, email: String, success: (String) -> Unit, error: (CustomException) -> Unit) =
        launchRequest(activity, success, error) {
            sendEmailCode(email, EmailVerifyType.REGISTER)
            email.also { verificationCodeData.value = it }
        }

    /** Sends a code for a forgotten password. */
    fun pwdSendCode(activity: LifecycleOwner?, email: String, success: (String) -> Unit, error: (CustomException) -> Unit) =
        launchRequest(activity, success, error) {
            sendEmailCode(email, EmailVerifyType.FORGET_PASSWORD)
            email.also { verificationCodeData.value = it }
        }

    /** Makes an account with a sign-up code; it is not signed in. */
    fun register(activity: LifecycleOwner?, code: String, pwd: String, email: String, success: (Unit) -> Unit, error: (CustomException) -> Unit) =
        launchRequest(activity, success, error) {
            ApiClient.request { api.register(mapOf("email" to email, "code" to code, "password" to pwd)) }
            Unit
        }

    /** Sets a new password with a code for a forgotten password. */
    fun reset(activity: LifecycleOwner?, code: String, password: String, email: String, onSuccess: (Unit) -> Unit, onFail: (CustomException) -> Unit) =
        launchRequest(activity, onSuccess, onFail) {
            ApiClient.request { api.resetPassword(mapOf("email" to email, "code" to code, "password" to password)) }
            Unit
        }

    /** Signs in with e-mail and password; the session is emitted on [userToken]. */
    fun login(activity: LifecycleOwner?, password: String, account: String, onSuccess: (UserToken) -> Unit, onFail: (CustomException) -> Unit) =
        launchRequest(activity, onSuccess, onFail) {
            startSession(ApiClient.request { api.login(mapOf("account" to account, "password" to password)) }!!)
                .also { userToken.value = it }
        }

    /** A third-party sign-in for an account that has its e-mail; one that has none cannot sign in here. */
    fun authGoogle(activity: LifecycleOwner?, token: String, success: Consumer<UserToken>, error: (CustomException) -> Unit) =
        launchRequest(activity, { success.accept(it) }, error) {
            authLogin(ThirdAppType.GOOGLE, token).takeIf { it.isBindMobile == true }
                ?: throw CustomException(null, ResUtil.getString(R.string.auth_fail))
        }

    suspend fun sendEmailCode(email: String, type: EmailVerifyType) {
        ApiClient.request { api.sendCode(mapOf("email" to email, "type" to type.name)) }
    }

    suspend fun sendBindEmailCode(email: String) {
        ApiClient.request { api.sendBindEmailCode(mapOf("email" to email)) }
    }

    /** Checks a code; answers the ticket that the next step takes. */
    suspend fun verifyEmail(email: String, code: String, type: EmailVerifyType): String =
        ApiClient.request { api.verifyCode(mapOf("email" to email, "code" to code, "type" to type.name)) }!!

    suspend fun loginNew(email: String, pwd: String): Result<UserToken> = runCatching {
        startSession(ApiClient.request { api.login(mapOf("account" to email, "password" to pwd)) }!!)
    }

    /** A third-party sign-in; an account that has its e-mail is signed in and emitted on [userToken]. */
    suspend fun authLogin(type: ThirdAppType, token: String): UserToken {
        val user = ApiClient.request { api.thirdLogin(mapOf("type" to type.name, "token" to token)) }!!
        if (user.isBindMobile == true) userToken.value = startSession(user)
        return user
    }

    suspend fun emailRegister(uuid: String, email: String, pwd: String): UserToken =
        startSession(ApiClient.request { api.emailRegister(mapOf("uuid" to uuid, "email" to email, "password" to pwd)) }!!)

    suspend fun resetEmailPassword(uuid: String, email: String, pwd: String) {
        ApiClient.request { api.emailPassword(mapOf("uuid" to uuid, "email" to email, "password" to pwd)) }
    }

    suspend fun resetEmail(email: String, code: String, uuid: String) {
        ApiClient.request { api.resetEmail(mapOf("email" to email, "code" to code, "uuid" to uuid)) }
    }

    suspend fun firstBindEmail(email: String, code: String, token: String, type: ThirdAppType): UserToken =
        startSession(ApiClient.request {
            api.firstBindEmail(mapOf("email" to email, "code" to code, "token" to token, "type" to type.name))
        }!!)

    suspend fun bindGoogle(idToken: String) {
        ApiClient.request { api.bindThird(mapOf("type" to ThirdAppType.GOOGLE.name, "token" to idToken)) }
        refreshUserInfo()
    }

    suspend fun unbind(type: ThirdAppType) {
        ApiClient.request { api.unbindThird(mapOf("type" to type.name)) }
        refreshUserInfo()
    }

    /** Ends the session here: token and kept profile gone from memory and settings. */
    fun clearUserToken() {
        GlobalValue.userToken = ""
        GlobalValue.login = false
        PreferenceUtil.remove(ContextProvider.applicationContext, Constant.TOKEN)
        PreferenceUtil.remove(ContextProvider.applicationContext, Constant.USER_INFO)
    }

    /** Keeps a new session in memory and settings, tells the sign-in screens, and loads the profile. */
    private suspend fun startSession(token: UserToken): UserToken {
        GlobalValue.userToken = token.access_token
        GlobalValue.login = true
        PreferenceUtil.putString(ContextProvider.applicationContext, Constant.TOKEN, token.access_token)
        post(LoginSucceedEvent())
        runCatching { refreshUserInfo() }
        return token
    }

    /** The profile from the server (kept for the app); [activity] bounds the call's lifecycle when given. */
    suspend fun getUserInfoSuspend(activity: RxAppCompatActivity?, showLoading: Boolean): UserInfo? {
        refreshUserInfo()
        return userInfo.value
    }

    /** Changes the profile on the server as [block] edits it, then reloads it. */
    suspend fun updateUserInfo(block: UserInfo.() -> UserInfo) {
        val edited = (userInfo.value ?: getUserInfoSuspend(null, false) ?: UserInfo()).block()
        ApiClient.request { api.updateUserInfo(edited) }
        refreshUserInfo()
    }

    private suspend fun refreshUserInfo() {
        val info = ApiClient.request { api.userInfo() }
        GlobalValue.userInfo = info
        PreferenceUtil.putString(ContextProvider.applicationContext, Constant.USER_INFO, Gson().toJson(info))
        userInfo.value = info
    }
}

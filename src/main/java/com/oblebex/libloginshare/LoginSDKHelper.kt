/*
 * Wraps two sign-in routes behind one callback interface that receives either a token string or a
 * failure: the Facebook login SDK, and Google ID tokens obtained through Jetpack Credential
 * Manager. Each login call first stores its callback in the shared mLoginCallback field, so
 * whichever caller logged in most recently receives every later result. Facebook results come back
 * through listeners registered on the LoginManager singleton. Google requests run in a coroutine
 * scope supplied by the caller, and their results are posted to the main dispatcher. The two
 * logout methods clear each provider's stored login state.
 */
package com.oblebex.libloginshare

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialException
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.LoginStatusCallback
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object LoginSDKHelper {

    private const val TAG = "LoginSDKHelper"
    /**
     * A single shared slot that each loginFacebook or loginGoogle call overwrites. Every result
     * path reads it at delivery time with a safe call, so if the slot is null the result is
     * dropped without notice.
     */
    internal var mLoginCallback: LoginCallback? = null

    /**
     * onSucceed receives a raw token string: the Facebook access token or the Google ID token.
     */
    interface LoginCallback {
        fun onSucceed(accessToken: String)
        fun onFail()
    }

    /**
     * The login callback is bound to loginCallbackManager, so login results are delivered only
     * through that manager.
     */
    fun loginFacebook(
        activity: AppCompatActivity,
        loginCallbackManager: CallbackManager,
        loginCallback: LoginCallback
    ) {
        mLoginCallback = loginCallback
        // The callback is registered before logInWithReadPermissions runs, so the login result
        // always has a receiver.
        LoginManager.getInstance().registerCallback(
            loginCallbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    mLoginCallback?.onSucceed(result.accessToken.token)
                }

                // Cancel and error both map to onFail, so the caller cannot tell a user cancel
                // apart from an SDK error.
                override fun onCancel() {
                    mLoginCallback?.onFail()
                }

                override fun onError(error: FacebookException) {
                    StringBuilder().apply {
                        append("registerCallback onError ")
                        append(Log.getStackTraceString(error))
                    }
                    mLoginCallback?.onFail()
                }
            }
        )
        // Asks the SDK for an existing login status. Success here only builds a string and never
        // calls onSucceed; only the error path reports onFail. The caller may therefore get onFail
        // from this path and, separately, a result from the login started below.
        LoginManager
            .getInstance()
            .retrieveLoginStatus(
                activity,
                object : LoginStatusCallback {
                    override fun onCompleted(accessToken: AccessToken) {
                        StringBuilder().apply {
                            append("retrieveLoginStatus onCompleted accessToken token:")
                            append(accessToken.token)
                        }
                    }

                    override fun onFailure() {
                    }

                    override fun onError(exception: Exception) {
                        StringBuilder().apply {
                            append("retrieveLoginStatus onError exception:")
                            append(Log.getStackTraceString(exception))
                        }
                        mLoginCallback?.onFail()
                    }
                }
            )
        //登入
        LoginManager
            .getInstance()
            .logInWithReadPermissions(activity, listOf("public_profile"))
    }

    fun loginGoogle(
        activity: AppCompatActivity,
        webClientId: String,
        nonce: String,
        scope: CoroutineScope,
        loginCallback: LoginCallback
    ) {
        mLoginCallback = loginCallback
        // The nonce is carried into the ID token request, and webClientId is used as the server
        // client ID.
        val googleIdOption: GetGoogleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)//需要顯示所有帳號而不只已授權
            .setServerClientId(webClientId)
            .setAutoSelectEnabled(true)//是否自動登入
            .setNonce(nonce)//防止重放攻擊
            .build()

        //重要
        //serverClientId = 網頁客戶端ID
        //serverClientId = WebClientId
        val request: GetCredentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        // getCredential suspends and may show account UI. It runs on the scope's dispatcher, and
        // only GetCredentialException is caught here; any other exception propagates within the
        // launched coroutine.
        scope.launch {
            try {
                val credentialManager = CredentialManager.create(activity)
                val result = credentialManager.getCredential(
                    context = activity,
                    request = request
                )
                // handleSignIn and handleFailure each launch a further coroutine in the same
                // scope, so the callback fires only after those coroutines run.
                handleSignIn(
                    scope = scope,
                    result = result
                )
            } catch (e: GetCredentialException) {
                handleFailure(
                    e = e,
                    scope = scope
                )
            }
        }
    }

    fun logoutFacebook() {
        LoginManager.getInstance().logOut()
    }

    fun logoutGoogle(
        activity: AppCompatActivity,
        scope: CoroutineScope
    ) {
        // No callback reports the outcome, and exceptions from clearCredentialState are not caught
        // here.
        scope.launch {
            val credentialManager = CredentialManager.create(activity)
            val request = ClearCredentialStateRequest()
            credentialManager.clearCredentialState(request)
        }
    }

    private fun handleFailure(
        scope: CoroutineScope,
        e: GetCredentialException
    ) {
        StringBuilder().apply {
            append("Failed to get credential ")
            append(Log.getStackTraceString(e))
        }
        // Switching to Dispatchers.Main makes onFail run on the main thread, whatever dispatcher
        // the caller's scope uses.
        scope.launch {
            withContext(context = Dispatchers.Main) {
                mLoginCallback?.onFail()
            }
        }
    }

    /**
     * Reduces the returned credential to a nullable token. Only a CustomCredential of the Google
     * ID token type that parses successfully yields a non-null value. Passkey, password and any
     * other credentials all yield null and so end in onFail.
     */
    private fun handleSignIn(
        scope: CoroutineScope,
        result: GetCredentialResponse
    ) {
        // Handle the successfully returned credential.
        //特定雲端裝置類型
//                        是用於存取在使用 WebAuthn 建立帳戶時建立的已儲存公開金鑰憑證。
        //傳統憑證
        //憑證管理員提供了 androidx.credentials.provider.PasswordCredential，可用來儲存從服務供應商提供的傳統使用者名稱/密碼憑證。
        //Google Sign-In
        //Credential Manager 提供了有關存放 Google 帳戶 ID 權杖憑證的自訂類型
        val googleIdToken = when (val credential = result.credential) {
            is PublicKeyCredential -> {
                val responseJson = credential.authenticationResponseJson
                StringBuilder().apply {
                    append("responseJson=")
                    append(responseJson)
                }

                null
            }

            is PasswordCredential -> {
                val username = credential.id
                val password = credential.password
                StringBuilder().apply {
                    append("username=")
                    append(username)
                    append(", password=")
                    append(password)
                }

                null
            }

            is CustomCredential -> {
                // For example, a CustomCredential whose type equals
                // TYPE_GOOGLE_ID_TOKEN_CREDENTIAL has its data bundle parsed by createFrom, which
                // gives idToken. If parsing throws GoogleIdTokenParsingException, the result
                // becomes null.
                if (
                    credential.type
                    ==
                    GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    try {
                        GoogleIdTokenCredential.createFrom(credential.data)
                            .idToken
                    } catch (e: GoogleIdTokenParsingException) {
                        null
                    }
                } else {
                    // Any other custom credential type yields no token.
                    null
                }
            }

            else -> {
                // Any other credential type yields no token.
                null
            }
        }
        scope.launch {
            withContext(context = Dispatchers.Main) {
                // mLoginCallback is checked on the main thread at delivery time. A null token, or
                // a callback cleared in the meantime, takes the else branch, where the safe call
                // sends onFail or nothing.
                if (googleIdToken != null && mLoginCallback != null) {
                    mLoginCallback?.onSucceed(googleIdToken)
                } else {
                    mLoginCallback?.onFail()
                }
            }
        }
    }
}

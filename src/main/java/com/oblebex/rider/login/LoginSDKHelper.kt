/*
 * Runs Google and Facebook sign-in and reports each outcome through one shared callback. Google
 * sign-in first asks Credential Manager for an ID token. If that request throws, it falls back to
 * the Identity sign-in intent, whose result must be handed back to handleSignInIntentResult.
 * Facebook sign-in registers result handlers on the caller's CallbackManager and then starts a
 * read-permission login. Both login entry points store the caller's callback in mLoginCallback
 * before starting, so a newer login replaces the listener of an earlier one.
 */
package com.oblebex.rider.login

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialException
import com.oblebex.rider.extensions.ResUtil
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.utils.LogHelper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.LoginStatusCallback
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.identity.GetSignInIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object LoginSDKHelper {

    private val TAG = "LoginSDKHelper"

    /**
     * The single listener read by every result path at the moment a result arrives; if it is null,
     * results are silently dropped.
     */
    var mLoginCallback: LoginCallback? = null
    /**
     * onSucceed receives a Google ID token in the Google flows but a Facebook access token string
     * in the Facebook flow.
     */
    interface LoginCallback {
        fun onSucceed(idToken: String)
        fun onFail()
    }

    /**
     * Posts onFail to the main thread through the given scope; used when the fallback intent
     * cannot be obtained or its result cannot be read.
     */
    private fun handleFailure(scope: CoroutineScope) {
        scope.launch {
            withContext(Dispatchers.Main) {
                mLoginCallback?.onFail()
            }
        }
    }

    /**
     * Only a custom credential of the Google ID token type yields a token; passkey and password
     * credentials are just logged, leave idToken null and so end in onFail.
     */
    internal fun handleSignIn(scope: CoroutineScope, result: GetCredentialResponse) {
        // Handle the successfully returned credential.
        var idToken: String? = null
        val credential = result.credential

        when (credential) {
            // Passkey credential
            is PublicKeyCredential -> {
                val responseJson = credential.authenticationResponseJson
                LogHelper.logd(TAG, "responseJson=$responseJson")
            }

            // Password credential
            is PasswordCredential -> {
                val username = credential.id
                LogHelper.logd(TAG, "username=$username")
            }

            // GoogleIdToken credential
            is CustomCredential -> {
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        val googleIdTokenCredential = GoogleIdTokenCredential
                            .createFrom(credential.data)
                        idToken = googleIdTokenCredential.idToken
                    } catch (e: GoogleIdTokenParsingException) {
                        LogHelper.loge(
                            TAG,
                            "Received an invalid google id token response, ${Log.getStackTraceString(e)}"
                        )
                    }
                } else {
                    // Catch any unrecognized custom credential type here.
                    LogHelper.loge(TAG, "Unexpected type of credential")
                }
            }

            else -> {
                // Catch any unrecognized credential type here.
                LogHelper.loge(TAG, "Unexpected type of credential")
            }
        }
        // Exactly one of onSucceed or onFail runs, on the main thread; for example a
        // PasswordCredential leaves idToken null, so onFail is called.
        scope.launch {
            withContext(Dispatchers.Main) {
                idToken?.let { mLoginCallback?.onSucceed(it) } ?: mLoginCallback?.onFail()
            }
        }
    }

    /**
     * Uses the server client ID from the string resource, not the webClientId passed to
     * loginGoogle. On success the sign-in UI is launched and its result returns through the
     * launcher's registered callback, not through this method.
     */
    internal fun launchGoogleSignInIntent(
        scope: CoroutineScope,
        activity: ComponentActivity,
        launcher: ActivityResultLauncher<IntentSenderRequest>
    ) {
        val signInClient = Identity.getSignInClient(activity)

        val signInRequest = GetSignInIntentRequest.builder()
            .setServerClientId(ResUtil.getString(R.string.google_web_client_id))
            .build()

        val signInTask  = signInClient.getSignInIntent(signInRequest)

        signInTask
            .addOnSuccessListener { pendingIntent ->
                val intentSenderRequest = IntentSenderRequest
                    .Builder(pendingIntent.intentSender)
                    .build()

                launcher.launch(intentSenderRequest)
            }
            .addOnFailureListener { e ->
                LogHelper.loge(TAG, "Google Sign-In failed ${Log.getStackTraceString(e)}")
                handleFailure(scope)
            }

    }

    /**
     * Any exception thrown while reading the intent, including a null intent, ends in onFail via
     * handleFailure.
     */
    fun handleSignInIntentResult(activity: Activity, intent: Intent?, scope: CoroutineScope) {
        // Results when using the Sign In Intent authorization flow
        val signInClient = Identity.getSignInClient(activity)
        try {
            val credential = signInClient.getSignInCredentialFromIntent(intent)
            val googleIdToken = credential.googleIdToken

            scope.launch(Dispatchers.Main){
                // A null or empty token counts as failure.
                if (googleIdToken != null && googleIdToken.isNotEmpty()) {
                    mLoginCallback?.onSucceed(googleIdToken)
                } else {
                    mLoginCallback?.onFail()
                }
            }

        } catch (e: Exception) {
            LogHelper.loge(TAG, "handleSignInIntentResult failed: ${Log.getStackTraceString(e)}")
            handleFailure(scope)
        }
    }

    /**
     * The handlers must be registered before logInWithReadPermissions starts the login, and the
     * CallbackManager must receive the activity result for them to fire. These handlers call the
     * listener directly, without switching threads.
     */
    fun loginFacebook(activity: AppCompatActivity, loginCallbackManager: CallbackManager, loginCallback: LoginCallback) {
        mLoginCallback = loginCallback
        LoginManager.getInstance().registerCallback(loginCallbackManager, object :
            FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                LogHelper.logd(TAG, "registerCallback onSuccess")
                val accessToken = result.accessToken
                // The raw access token string is what gets reported as the login result.
                val safeAccessToken = accessToken.token
                mLoginCallback?.onSucceed(safeAccessToken)
            }

            override fun onCancel() {
                LogHelper.logd(TAG, "registerCallback onCancel")
                mLoginCallback?.onFail()
            }

            override fun onError(error: FacebookException) {
                LogHelper.logd(TAG, "registerCallback onError ${Log.getStackTraceString(error)}")
                mLoginCallback?.onFail()
            }
        })

        // Only onError here reports failure; onCompleted and onFailure just log, so an existing
        // session does not stop the login below. If both this check and the login fail, onFail can
        // be called twice.
        LoginManager.getInstance().retrieveLoginStatus(activity, object :
            LoginStatusCallback {
            override fun onCompleted(accessToken: AccessToken) {
                LogHelper.logd(TAG, "retrieveLoginStatus onCompleted")
            }

            override fun onError(exception: Exception) {
                LogHelper.loge(TAG, "retrieveLoginStatus onError exception:${Log.getStackTraceString(exception)}")
                mLoginCallback?.onFail()
            }

            override fun onFailure() {
                LogHelper.loge(TAG, "retrieveLoginStatus onFailure")
            }
        })

        // Requests only the public_profile permission.
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile"))
    }

    /**
     * The nonce is embedded in the issued ID token, so a server can match the token to this
     * request.
     */
    fun loginGoogle(
        activity: AppCompatActivity,
        webClientId: String,
        nonce: String,
        scope: CoroutineScope,
        loginCallback: LoginCallback,
        googleLauncher: ActivityResultLauncher<IntentSenderRequest>
    ) {
        mLoginCallback = loginCallback

        // Instantiate a Google sign-in request
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(webClientId)
            .setAutoSelectEnabled(true)
            // nonce string to use when generating a Google ID token.
            .setNonce(nonce)
            .build()

        // Create the Credential Manager request
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        // getCredential suspends inside the given scope; the request is built outside it so the
        // launched coroutine only performs the call.
        scope.launch {
            try {
                val credentialManager = CredentialManager.create(activity)
                val result = credentialManager.getCredential(
                    context = activity,
                    request = request
                )

                handleSignIn(scope, result)
            } catch (e: GetCredentialException) {
                LogHelper.loge(TAG, "Failed to get credential ${Log.getStackTraceString(e)}")

                launchGoogleSignInIntent(scope, activity, googleLauncher)
            }

        }
    }

    /**
     * Clears the Facebook session immediately; no callback is invoked.
     */
    fun logoutFacebook() {
        LoginManager.getInstance().logOut()
    }

    /**
     * Clears Credential Manager's stored sign-in state so the next auto-selected Google sign-in
     * will not silently reuse the previous account; mLoginCallback is left unchanged and failures
     * are not caught.
     */
    fun logoutGoogle(activity: AppCompatActivity, scope: CoroutineScope) {
        scope.launch {
            val credentialManager = CredentialManager.create(activity)
            val request = ClearCredentialStateRequest()
            credentialManager.clearCredentialState(request)
        }
    }
}

// Stand-in for Google's sign-in service on the device (Google Play services), which the served androidx.credentials
// library asks for a Google ID token: it answers with a token for the first Google account (type "com.google") in
// Android's AccountManager, or with NoCredentialException when there is none. Registered in the manifest as the
// credential provider, the way credentials-play-services-auth registers Google's.
package com.oblebex.stubs.signin

import android.accounts.AccountManager
import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

/**
 * Answers a Google ID token request with a token for the first "com.google" account in
 * AccountManager, or NoCredentialException when there is none. Unlike Play services, it shows no
 * account chooser and always reports itself available.
 */
class GoogleSignInService(context: Context) : CredentialProvider {
    private val accounts = AccountManager.get(context.applicationContext)

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val account = accounts.getAccountsByType(ACCOUNT_TYPE).firstOrNull()
        executor.execute {
            if (option == null || account == null) {
                callback.onError(NoCredentialException("No Google account on this device"))
            } else {
                val token = IdToken.issue("https://accounts.google.com", account.name, option.serverClientId, option.nonce)
                callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder().setId(account.name).setIdToken(token).build()))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        // Creation always fails here, whereas the Play services provider can save passwords and
        // passkeys.
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Google sign-in creates no credentials")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        const val ACCOUNT_TYPE = "com.google"
    }
}

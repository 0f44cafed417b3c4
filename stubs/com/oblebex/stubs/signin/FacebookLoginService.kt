// Stand-in for the Facebook login service (the Facebook app or its web dialog), which the served Facebook SDK opens
// with startActivityForResult: resultFor answers such a request the way that service does, with an access token
// for the first Facebook account (type "com.facebook.auth.login") in Android's AccountManager, or a cancel when
// there is none. The host hands that answer back to the activity, as Android would.
package com.oblebex.stubs.signin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import com.facebook.login.LoginClient

object FacebookLoginService {
    const val ACCOUNT_TYPE = "com.facebook.auth.login"
    private const val REQUEST_KEY = "com.facebook.LoginFragment:Request"
    private const val RESULT_KEY = "com.facebook.LoginFragment:Result"

    /** The result code and data that the login service returns for [request], the intent the SDK started. */
    @Suppress("DEPRECATION")
    fun resultFor(context: Context, request: Intent): Pair<Int, Intent> {
        val loginRequest = request.getBundleExtra(REQUEST_KEY)?.getParcelable<LoginClient.Request>("request")
        val account = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).firstOrNull()
            ?: return Activity.RESULT_CANCELED to Intent()
        val token = IdToken.issue("https://www.facebook.com", account.name, FacebookSdk.getApplicationId(), null)
        val accessToken = AccessToken(
            token, FacebookSdk.getApplicationId(), account.name, loginRequest?.permissions, null, null,
            AccessTokenSource.WEB_VIEW, null, null, null,
        )
        val result = LoginClient.Result.createTokenResult(loginRequest, accessToken)
        return Activity.RESULT_OK to Intent().putExtras(Bundle().apply { putParcelable(RESULT_KEY, result) })
    }
}

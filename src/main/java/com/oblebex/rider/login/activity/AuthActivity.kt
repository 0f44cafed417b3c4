/*
 * Hosts the email authentication screens: an integer auth type, taken from AuthType ordinals,
 * selects the password fragment or the code fragment, which then replaces whatever the container
 * holds. Callers launch it through the companion helpers, which put that ordinal under the extra
 * key "key_auth_type".
 */
package com.oblebex.rider.login.activity

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentManager
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.ui.authorization.BaseEmailAuthFragment
import com.oblebex.rider.ui.authorization.EmailCodeFragment
import com.oblebex.rider.ui.authorization.EmailPasswordFragment
import com.oblebex.rider.ui.login.BaseAuthActivity

class AuthActivity : BaseAuthActivity() {

    override fun initAuthFragment(authType: Int) {
        // LOGIN and any unrecognised value get the password fragment; the five code-based flows
        // pass their type on to the code fragment.
        val fragment: BaseEmailAuthFragment = when (authType) {
            AuthType.LOGIN.ordinal -> EmailPasswordFragment()
            AuthType.SIGN_UP.ordinal, AuthType.BIND_EMAIL.ordinal,
            AuthType.FORGET_PASSWORD.ordinal, AuthType.RESET_EMAIL.ordinal,
            AuthType.RESET_PASSWORD.ordinal -> EmailCodeFragment.newInstance(authType)
            else -> EmailPasswordFragment()
        }
        // Clearing the whole back stack first means switching flows leaves no earlier fragment to
        // return to.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    companion object {
        const val KEY_TOKEN = "key_token"

        /**
         * Carries the LOGIN ordinal, so this intent opens the password fragment.
         */
        fun newPasswordIntent(context: Context): Intent =
            Intent(context, AuthActivity::class.java).putExtra("key_auth_type", AuthType.LOGIN.ordinal)

        fun start(
            context: Context,
            authType: AuthType,
            extra: Intent.() -> Unit = {}
        ) {
            val intent = Intent(context, AuthActivity::class.java)
            intent.putExtra("key_auth_type", authType.ordinal)
            // Runs the caller's block last, so it can add extras such as KEY_TOKEN after the auth
            // type is set.
            intent.extra()
            context.startActivity(intent)
        }
    }

}

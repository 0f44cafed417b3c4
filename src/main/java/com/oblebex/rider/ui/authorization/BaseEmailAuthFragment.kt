/*
 * Shared base for the email auth screens. On view setup it reads the auth type from the host
 * activity and hides the privacy block. It also offers a loose email check and a way to send the
 * user back through sign-in. Subclasses must call super.initView before reading authType, because
 * authType is lateinit and is only set there.
 */
package com.oblebex.rider.ui.authorization

import android.content.Intent
import android.view.View
import androidx.annotation.CallSuper
import androidx.core.app.TaskStackBuilder
import com.oblebex.rider.extensions.viewLifecycleScope
import com.oblebex.rider.login.activity.AuthActivity
import com.oblebex.rider.login.activity.AuthType
import com.oblebex.rider.login.activity.LoginRegisterActivity
import com.oblebex.rider.ui.login.BaseAuthActivity
import com.oblebex.rider.ui.login.BaseAuthFragment
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class BaseEmailAuthFragment : BaseAuthFragment(){

    lateinit var authType: AuthType


    @CallSuper
    override fun initView(rootView: View) {
        // Falls back to sign-up when the host activity gives no valid auth type
        (activity as? BaseAuthActivity)?.authType?.let {
            // The host's value is used as an index into the AuthType entries. An index outside
            // that range gives null and so also ends at SIGN_UP.
            authType = AuthType.entries.getOrNull(it) ?: AuthType.SIGN_UP
        } ?: kotlin.run {
            authType = AuthType.SIGN_UP
        }
        mBinding.privacyContainer.visibility = View.GONE
    }
    fun isEmailValid(email: String): Boolean {
        // The check only looks at length and the presence of '@'. For example, "a@" passes and
        // "ab" fails.
        return email.length >= 2 && email.contains("@")
    }
    
    fun forceReLogin(){
        // The coroutine runs in the view lifecycle scope, so destroying the view before the 300 ms
        // delay ends cancels both the token clearing and the restart.
        viewLifecycleScope.launch {
            delay(300)
            userModel.clearUserToken()
            requireContext().run {
                // LoginRegisterActivity goes first so it sits under the new-password screen, and
                // Back from that screen lands on login.
                TaskStackBuilder.create(this)
                    .addNextIntent(Intent(this,LoginRegisterActivity::class.java))
                    .addNextIntent(AuthActivity.newPasswordIntent(this))
                    .startActivities()
            }
        }
    }
}

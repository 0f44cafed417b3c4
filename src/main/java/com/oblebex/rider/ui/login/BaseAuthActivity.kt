package com.oblebex.rider.ui.login

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.oblebex.rider.R

/**
 * Host of the e-mail sign-in forms: reads the auth type (an AuthType ordinal) from its intent, also when it is
 * reused for a new one, and lets the subclass show the form for it.
 */
abstract class BaseAuthActivity : AppCompatActivity() {
    var authType: Int? = null
        private set

    abstract fun initAuthFragment(authType: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        if (savedInstanceState == null) showAuthType(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showAuthType(intent)
    }

    private fun showAuthType(intent: Intent) {
        val type = intent.getIntExtra(KEY_AUTH_TYPE, -1)
        authType = type
        initAuthFragment(type)
    }

    private companion object {
        const val KEY_AUTH_TYPE = "key_auth_type"
    }
}

/*
 * Decides the first screen from whether a token is stored in the preferences.
 */
package com.oblebex.rider.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alibaba.android.arouter.launcher.ARouter
import com.oblebex.rider.model.GlobalValue
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.PreferenceUtil

/**
 * The launcher: a stored token opens the main screen, otherwise the sign-in screen.
 */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = PreferenceUtil.getString(this, Constant.TOKEN)
        if (token.isNullOrEmpty()) {
            ARouter.getInstance().build("/login/activity").navigation(this)
        } else {
            // The token and the signed-in flag are set in GlobalValue before MainActivity starts,
            // so its screens see the session.
            GlobalValue.userToken = token
            GlobalValue.login = true
            MainActivity.startActivity(this)
        }
        // Finishes on both paths, so going back from the next screen does not return here.
        finish()
    }
}

/*
 * Checks under Robolectric where the launch screen sends the user: with no saved token it starts
 * LoginRegisterActivity and finishes itself, and with a token saved through PreferenceUtil it
 * starts MainActivity, copies the token into GlobalValue, and that screen opens with its device
 * tab selected.
 */
package com.oblebex.rider

import org.robolectric.RuntimeEnvironment
import com.oblebex.rider.login.activity.LoginRegisterActivity
import com.oblebex.rider.model.GlobalValue
import com.oblebex.rider.ui.activity.MainActivity
import com.oblebex.rider.ui.activity.SplashActivity
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.PreferenceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launcherWithoutTokenAsksForSignIn() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(LoginRegisterActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun launcherWithTokenOpensMainScreen() {
        PreferenceUtil.putString(app, Constant.TOKEN, "t-1")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("t-1", GlobalValue.userToken)
        // Building MainActivity from the intent the launch screen started means the tab check sees
        // the screen as that launch would open it.
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        assertTrue(main.mBinding.tabDevice.isSelected)
    }
}

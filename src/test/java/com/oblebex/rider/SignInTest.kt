/*
 * Tests the newer sign-in flow built around one AuthActivity. Its step is chosen by an AuthType
 * ordinal in the "key_auth_type" extra, and its form is the BaseEmailAuthFragment in
 * fragment_container. Tests start either from the landing screen or straight at AuthActivity, fill
 * editText1 and editText2, and tap actionBtn. They then check the started screen, the token in
 * GlobalValue and preferences, and the server's account records. Multi-step flows detect the next
 * step when the container holds a different fragment instance. Google and Facebook sign-in use
 * device accounts of the stub services' account types.
 */
package com.oblebex.rider

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import com.oblebex.rider.login.activity.AuthActivity
import com.oblebex.rider.login.activity.AuthType
import com.oblebex.rider.login.activity.LoginRegisterActivity
import com.oblebex.rider.model.GlobalValue
import com.oblebex.rider.ui.activity.MainActivity
import com.oblebex.rider.ui.authorization.BaseEmailAuthFragment
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.PreferenceUtil
import com.oblebex.stubs.signin.FacebookLoginService
import com.oblebex.stubs.signin.GoogleSignInService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The assertions read server.users and GlobalValue, so each test sets up the accounts it needs
 * before launching a screen.
 */
class SignInTest : AppTest() {

    /**
     * Launches AuthActivity straight at one step by passing the type's ordinal, the same value the
     * landing screen is checked to send.
     */
    private fun authScreen(type: AuthType): AuthActivity =
        launch(AuthActivity::class.java, Intent(app, AuthActivity::class.java).putExtra("key_auth_type", type.ordinal))

    /**
     * Returns the binding of whatever fragment is current, which is how step changes are spotted;
     * the cast throws if the container holds another fragment type.
     */
    private fun form(auth: AuthActivity) =
        (auth.supportFragmentManager.findFragmentById(R.id.fragment_container) as BaseEmailAuthFragment).mBinding

    /**
     * The Google and Facebook buttons sign in with a device account of their stub's type.
     */
    private fun addAccount(name: String, type: String) =
        AccountManager.get(app).addAccountExplicitly(Account(name, type), null, null)

    @Test
    fun landingOpensTheEmailForms() {
        val landing = launch(LoginRegisterActivity::class.java)
        landing.mBinding.tvEmailLogin.performClick()
        // The default of -1 makes a missing extra fail the comparison.
        assertEquals(AuthType.LOGIN.ordinal, startedIntent(landing)!!.getIntExtra("key_auth_type", -1))
        pause()
        landing.mBinding.tvEmailRegister.performClick()
        assertEquals(AuthType.SIGN_UP.ordinal, startedIntent(landing)!!.getIntExtra("key_auth_type", -1))
    }

    @Test
    fun googleSignInOfNewAccountBindsEmailThenOpensMain() {
        addAccount("rider@gmail.com", GoogleSignInService.ACCOUNT_TYPE)
        val landing = launch(LoginRegisterActivity::class.java)
        landing.mBinding.ibGoogleLogin.performClick()
        val auth = follow(landing) as AuthActivity
        // A Google account that no server account is bound to goes to BIND_EMAIL, not to
        // MainActivity.
        assertEquals(AuthType.BIND_EMAIL.ordinal, auth.intent.getIntExtra("key_auth_type", -1))
        val form = form(auth)
        type(form.editText1, "rider@mail.com")
        // The Get code link sits inside the code field, so tapText searches that field's view.
        tapText(form.editText2, "Get code")
        waitUntil("the code") { server.users.codesSentTo("rider@mail.com").isNotEmpty() }
        type(form.editText2, server.users.codesSentTo("rider@mail.com").last())
        form.actionBtn.performClick()
        assertTrue(follow(auth) is MainActivity)
        assertEquals(GlobalValue.userToken, PreferenceUtil.getString(app, Constant.TOKEN))
        // Binding the e-mail set the account's googleSub.
        assertNotNull(server.users.account("rider@mail.com")!!.googleSub)
    }

    @Test
    fun googleSignInOfBoundAccountHandsTheTokenToMain() {
        addAccount("rider@gmail.com", GoogleSignInService.ACCOUNT_TYPE)
        registerAccount("rider@mail.com", "password1")
        server.users.account("rider@mail.com")!!.googleSub =
            java.util.UUID.nameUUIDFromBytes("https://accounts.google.com/rider@gmail.com".toByteArray()).toString()
        // Cleared so the login flag and the stored token can only come from this sign-in.
        GlobalValue.userToken = ""
        val landing = launch(LoginRegisterActivity::class.java)
        landing.mBinding.ibGoogleLogin.performClick()
        assertTrue(follow(landing) is MainActivity)
        assertTrue(GlobalValue.login)
        assertEquals(server.users.account("rider@mail.com"), server.users.accountOf(PreferenceUtil.getString(app, Constant.TOKEN)))
        // The landing screen finishes itself after handing over to MainActivity.
        waitUntil("the landing screen to close") { landing.isFinishing }
    }

    @Test
    fun facebookSignInReachesTheTokenExchange() {
        addAccount("rider@facebook.com", FacebookLoginService.ACCOUNT_TYPE)
        val landing = launch(LoginRegisterActivity::class.java)
        landing.mBinding.ibFacebookLogin.performClick()
        val request = shadowOf(landing).nextStartedActivity
        // The stub computes the result for this request, which is delivered back to the landing
        // screen as an activity result.
        val (code, data) = FacebookLoginService.resultFor(app, request)
        shadowOf(landing).receiveResult(request, code, data)
        val auth = follow(landing) as AuthActivity
        assertEquals(AuthType.BIND_EMAIL.ordinal, auth.intent.getIntExtra("key_auth_type", -1))
        // The token from that result travels to the bind step under KEY_TOKEN.
        assertNotNull(auth.intent.getStringExtra(AuthActivity.KEY_TOKEN))
    }

    @Test
    fun emailLoginRefusesAWrongPasswordThenOpensMain() {
        registerAccount("rider@mail.com", "password1")
        GlobalValue.userToken = ""
        val auth = authScreen(AuthType.LOGIN)
        val form = form(auth)
        // The button is disabled while both fields are empty.
        assertFalse(form.actionBtn.isEnabled)
        type(form.editText1, "rider@mail.com")
        type(form.editText2, "password2")
        form.actionBtn.performClick()
        // The error is shown as text within the password field's view, not as a toast.
        waitUntil("the password error") { "Wrong password" in texts(form.editText2) }
        type(form.editText2, "password1")
        form.actionBtn.performClick()
        assertTrue(follow(auth) is MainActivity)
        assertEquals(server.users.account("rider@mail.com"), server.users.accountOf(GlobalValue.userToken))
    }

    @Test
    fun signUpRefusesAWrongCodeThenMakesTheAccount() {
        val auth = authScreen(AuthType.SIGN_UP)
        var form = form(auth)
        type(form.editText1, "new@mail.com")
        tapText(form.editText2, "Get code")
        waitUntil("the code") { server.users.codesSentTo("new@mail.com").isNotEmpty() }
        val code = server.users.codesSentTo("new@mail.com").last()
        // A code certain to be wrong: 654321 when the real code is 123456, else 123456.
        type(form.editText2, if (code == "123456") "654321" else "123456")
        form.actionBtn.performClick()
        waitUntil("the code error") { "Wrong verification code" in texts(form.editText2) }
        type(form.editText2, code)
        form.actionBtn.performClick()
        // !== compares instances, so the code step is done once the container holds a new
        // fragment.
        waitUntil("the password form") { form(auth) !== form }
        form = form(auth)
        type(form.editText1, "password1")
        // The same password goes in both fields.
        type(form.editText2, "password1")
        form.actionBtn.performClick()
        assertTrue(follow(auth) is MainActivity)
        assertEquals("password1", server.users.account("new@mail.com")!!.password)
    }

    @Test
    fun signUpOfAnExistingAccountOffersToLogIn() {
        registerAccount("rider@mail.com", "password1")
        val auth = authScreen(AuthType.SIGN_UP)
        val form = form(auth)
        type(form.editText1, "rider@mail.com")
        tapText(form.editText2, "Get code")
        dialogWith("This account already exists", tap = "Log in")
        // Tapping "Log in" in the dialog starts AuthActivity again, this time at the LOGIN step.
        assertEquals(AuthType.LOGIN.ordinal, startedIntent(auth)!!.getIntExtra("key_auth_type", -1))
    }

    @Test
    fun forgottenPasswordIsReplaced() {
        registerAccount("rider@mail.com", "password1")
        GlobalValue.userToken = ""
        val auth = authScreen(AuthType.FORGET_PASSWORD)
        var form = form(auth)
        type(form.editText1, "bad-address")
        tapText(form.editText2, "Get code")
        // Checked without waiting, so the invalid address is refused on the form before any reply
        // comes back.
        assertTrue("Please enter a valid e-mail address" in texts(form.editText1))
        type(form.editText1, "rider@mail.com")
        tapText(form.editText2, "Get code")
        // Two codes after one request, so one was on record from setup; waiting for two keeps the
        // test from typing the older one.
        waitUntil("the code") { server.users.codesSentTo("rider@mail.com").size == 2 }
        type(form.editText2, server.users.codesSentTo("rider@mail.com").last())
        form.actionBtn.performClick()
        waitUntil("the password form") { form(auth) !== form }
        form = form(auth)
        type(form.editText1, "password2")
        type(form.editText2, "password2")
        form.actionBtn.performClick()
        // The reset ends by finishing AuthActivity without starting another screen.
        waitUntil("the form to close") { auth.isFinishing }
        assertEquals("password2", server.users.account("rider@mail.com")!!.password)
        assertNull(startedIntent(auth))
    }
}

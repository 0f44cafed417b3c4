/*
 * Drives the older e-mail and Google sign-in activities. Each test launches one screen and acts on
 * views from its binding. It then checks the next started activity, the latest toast, or the
 * account records on the test server. Screens that need an address get it through the
 * "emailAddress" extra built by withEmail. Screens that check a code get one sent beforehand by
 * sentCode. Assertions read server.users for codes, passwords and the account behind
 * GlobalValue.userToken, so each test depends on server state set up earlier in the same test.
 */
package com.oblebex.rider

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import com.oblebex.rider.login.activity.EmailVerifyType
import com.oblebex.rider.model.GlobalValue
import com.oblebex.rider.model.UserViewModel
import com.oblebex.rider.ui.activity.EmailFindPwdActivity
import com.oblebex.rider.ui.activity.EmailFindPwdInputActivity
import com.oblebex.rider.ui.activity.EmailLoginActivity
import com.oblebex.rider.ui.activity.EmailRegisterActivity
import com.oblebex.rider.ui.activity.EmailRegisterInputActivity
import com.oblebex.rider.ui.activity.LoginRegisterActivity
import com.oblebex.rider.ui.activity.MainActivity
import com.oblebex.stubs.signin.GoogleSignInService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The older sign-in screens, each started by its own intent. */
class OldSignInTest : AppTest() {

    /**
     * Builds the explicit intent for a screen that takes an address, under the "emailAddress" key;
     * the sign-up test reads that same key back from the screen it started.
     */
    private fun withEmail(cls: Class<*>, email: String) = Intent(app, cls).putExtra("emailAddress", email)

    /**
     * Asks the server for a code by calling UserViewModel.sendEmailCode directly, blocking until
     * it returns. It then returns the newest code recorded for the address, so a screen launched
     * afterwards can be given the right one.
     */
    private fun sentCode(email: String, type: EmailVerifyType): String {
        runBlocking { UserViewModel().sendEmailCode(email, type) }
        return server.users.codesSentTo(email).last()
    }

    @Test
    fun landingOpensEmailLoginAndSignUp() {
        val landing = launch(LoginRegisterActivity::class.java)
        landing.mBinding.tvEmailLogin.performClick()
        // startedIntent gives the intent the landing screen started; the !! make the test fail
        // here if no screen was started or the intent has no component.
        assertEquals(EmailLoginActivity::class.java.name, startedIntent(landing)!!.component!!.className)
        landing.mBinding.tvEmailRegister.performClick()
        assertEquals(EmailRegisterActivity::class.java.name, startedIntent(landing)!!.component!!.className)
    }

    @Test
    fun googleSignInOfBoundAccountOpensMain() {
        // The Google button signs in with a Google-type account on the device's AccountManager;
        // the server account is bound to it below through googleSub.
        AccountManager.get(app).addAccountExplicitly(Account("rider@gmail.com", GoogleSignInService.ACCOUNT_TYPE), null, null)
        registerAccount("rider@mail.com", "password1")
        server.users.account("rider@mail.com")!!.googleSub =
            java.util.UUID.nameUUIDFromBytes("https://accounts.google.com/rider@gmail.com".toByteArray()).toString()
        // Cleared so the final check can only pass with a token set by this sign-in.
        GlobalValue.userToken = ""
        val landing = launch(LoginRegisterActivity::class.java)
        landing.mBinding.ibGoogleLogin.performClick()
        assertTrue(follow(landing) is MainActivity)
        assertEquals(server.users.account("rider@mail.com"), server.users.accountOf(GlobalValue.userToken))
    }

    @Test
    fun emailLoginToastsAWrongPasswordThenOpensMain() {
        registerAccount("rider@mail.com", "password1")
        val login = launch(EmailLoginActivity::class.java)
        type(login.mBinding.inputEmail, "rider@mail.com")
        type(login.mBinding.inputPwd, "password2")
        login.mBinding.tvLogin.performClick()
        // A wrong password keeps the rider on this screen and only shows a toast; the login reply
        // is asynchronous, hence the wait.
        waitUntil("the toast") { latestToast() == "Wrong password" }
        type(login.mBinding.inputPwd, "password1")
        pause()
        login.mBinding.tvLogin.performClick()
        assertTrue(follow(login) is MainActivity)
        assertEquals(server.users.account("rider@mail.com"), server.users.accountOf(GlobalValue.userToken))
    }

    @Test
    fun signUpSendsTheCodeThenAsksForIt() {
        val register = launch(EmailRegisterActivity::class.java)
        type(register.mBinding.inputEmail, "new-mail.com")
        // An address without @ leaves the next button disabled.
        assertFalse(register.mBinding.tvNext.isEnabled)
        type(register.mBinding.inputEmail, "new@mail.com")
        register.mBinding.tvNext.performClick()
        val input = follow(register)
        assertEquals("new@mail.com", input.intent.getStringExtra("emailAddress"))
        // Exactly one code for the address, so moving to the input screen sent it once.
        assertEquals(1, server.users.codesSentTo("new@mail.com").size)
    }

    @Test
    fun signUpOfAnExistingAccountOffersEmailLogin() {
        registerAccount("rider@mail.com", "password1")
        val register = launch(EmailRegisterActivity::class.java)
        type(register.mBinding.inputEmail, "rider@mail.com")
        register.mBinding.tvNext.performClick()
        // Tapping "Log in" in the dialog is what moves the rider to the login screen instead of
        // the code screen.
        dialogWith("This account already exists", tap = "Log in")
        assertTrue(follow(register) is EmailLoginActivity)
    }

    @Test
    fun signUpCodeIsCheckedThenTheAccountIsMade() {
        val code = sentCode("new@mail.com", EmailVerifyType.REGISTER)
        val input = launch(EmailRegisterInputActivity::class.java, withEmail(EmailRegisterInputActivity::class.java, "new@mail.com"))
        // The input screen shows the address masked, with the part before @ replaced by ****.
        assertTrue(screen(input).any { "****@mail.com" in it })
        // A code certain to be wrong: if the real code is 123456 the test types 654321, otherwise
        // 123456.
        type(input.mBinding.inputCode, if (code == "123456") "654321" else "123456")
        type(input.mBinding.inputPwd, "password1")
        input.mBinding.tvRegister.performClick()
        waitUntil("the toast") { latestToast() == "Wrong verification code" }
        type(input.mBinding.inputCode, code)
        pause()
        input.mBinding.tvRegister.performClick()
        assertTrue(follow(input) is EmailLoginActivity)
        // Sign-up ends on the login screen, not the main one, and the password typed with the code
        // becomes the account's password.
        assertEquals("password1", server.users.account("new@mail.com")!!.password)
    }

    @Test
    fun forgottenPasswordSendsTheCode() {
        registerAccount("rider@mail.com", "password1")
        val find = launch(EmailFindPwdActivity::class.java)
        type(find.mBinding.inputEmail, "rider@mail.com")
        find.mBinding.tvNext.performClick()
        val input = follow(find)
        assertTrue(input is EmailFindPwdInputActivity)
        // Two codes after one request here, so one was already on record from registerAccount's
        // setup.
        assertEquals(2, server.users.codesSentTo("rider@mail.com").size)
    }

    @Test
    fun forgottenPasswordIsReset() {
        registerAccount("rider@mail.com", "password1")
        // A reset code, requested with the FORGET_PASSWORD type, is on the server before the reset
        // screen opens.
        val code = sentCode("rider@mail.com", EmailVerifyType.FORGET_PASSWORD)
        val input = launch(EmailFindPwdInputActivity::class.java, withEmail(EmailFindPwdInputActivity::class.java, "rider@mail.com"))
        type(input.mBinding.inputCode, code)
        type(input.mBinding.inputPwd, "password2")
        input.mBinding.tvConfirm.performClick()
        assertTrue(follow(input) is EmailLoginActivity)
        assertEquals("password2", server.users.account("rider@mail.com")!!.password)
    }
}

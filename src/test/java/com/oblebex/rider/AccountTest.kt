/*
 * Drives the account settings tab and the sharing helper end to end against BackendServer. Each
 * account test registers an account through AppTest, opens MainActivity's account tab, taps a row,
 * answers the dialog it raises, and then checks both the screen and the user the server stores.
 * Verification codes are read from the server's outbox, and one test replaces the bind route to
 * hold its answer. The two share tests launch MainActivity alone and check what ShareSDKHelper
 * reports or starts.
 */
package com.oblebex.rider

import android.accounts.Account
import android.accounts.AccountManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.facebook.AccessToken
import com.oblebex.libloginshare.constants.SharePlatform
import com.oblebex.rider.base.LoadingDialog
import com.oblebex.rider.login.activity.AuthActivity
import com.oblebex.rider.login.activity.AuthType
import com.oblebex.rider.login.activity.LoginRegisterActivity
import com.oblebex.rider.model.GlobalValue
import com.oblebex.rider.share.ShareSDKHelper
import com.oblebex.rider.ui.account.AccountSettingFragment
import com.oblebex.rider.ui.activity.MainActivity
import com.oblebex.rider.ui.authorization.BaseEmailAuthFragment
import com.oblebex.stubs.signin.GoogleSignInService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class AccountTest : AppTest() {
    /**
     * A name-based UUID of a fixed string, so it is the same on every run; the Google tests expect
     * the server to hold exactly this value as the account's Google subject after a bind.
     */
    private val googleSub = java.util.UUID.nameUUIDFromBytes("https://accounts.google.com/rider@gmail.com".toByteArray()).toString()

    /**
     * Waits twice: first for the fragment to be attached, then for the password row to read "Set",
     * which the tests take as the profile having loaded before any row is tapped.
     */
    private fun accountTab(): Pair<MainActivity, AccountSettingFragment> {
        val main = launch(MainActivity::class.java)
        main.mBinding.tabAccount.performClick()
        waitUntil("the account tab") { main.supportFragmentManager.fragments.any { it is AccountSettingFragment } }
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<AccountSettingFragment>().single()
        waitUntil("the profile") { fragment.mBinding.passwordItem.desc == "Set" }
        return main to fragment
    }

    /**
     * The auth screen puts each step's fragment in the same container, so comparing the returned
     * bindings by identity tells a caller that a new step has appeared.
     */
    private fun form(auth: AuthActivity) =
        (auth.supportFragmentManager.findFragmentById(R.id.fragment_container) as BaseEmailAuthFragment).mBinding

    @Test
    fun settingsShowHowTheAccountSignsIn() {
        registerAccount("rider@mail.com", "password1")
        val (_, fragment) = accountTab()
        assertEquals("rider@mail.com", fragment.mBinding.emailItem.desc)
        assertEquals("Not bound", fragment.mBinding.googleItem.desc)
    }

    @Test
    fun passwordChangeSendsTheCodeToTheAccountAndSignsOut() {
        registerAccount("rider@mail.com", "password1")
        val (main, fragment) = accountTab()
        fragment.mBinding.passwordItem.performClick()
        dialogWith("Reset your password?", tap = "Confirm")
        val auth = follow(main) as AuthActivity
        assertEquals(AuthType.RESET_PASSWORD.ordinal, auth.intent.getIntExtra("key_auth_type", -1))
        // Two codes because registration already sent one to this address; the last one is the
        // reset code.
        waitUntil("the code") { server.users.codesSentTo("rider@mail.com").size == 2 }
        var form = form(auth)
        type(form.editText2, server.users.codesSentTo("rider@mail.com").last())
        form.actionBtn.performClick()
        waitUntil("the password form") { form(auth) !== form }
        form = form(auth)
        type(form.editText1, "password2")
        type(form.editText2, "password2")
        form.actionBtn.performClick()
        // The set ignores the order of the two starts; with the new password saved, the session
        // token is also expected to be emptied.
        assertEquals(setOf(LoginRegisterActivity::class.java.name, AuthActivity::class.java.name), startedClasses(auth).toSet())
        assertEquals("password2", server.users.account("rider@mail.com")!!.password)
        assertEquals("", GlobalValue.userToken)
    }

    @Test
    fun emailChangeVerifiesBothAddresses() {
        registerAccount("rider@mail.com", "password1")
        val (main, fragment) = accountTab()
        fragment.mBinding.emailItem.performClick()
        dialogWith("rider@mail.com", tap = "Change e-mail")
        val auth = follow(main) as AuthActivity
        waitUntil("the code") { server.users.codesSentTo("rider@mail.com").size == 2 }
        var form = form(auth)
        type(form.editText2, server.users.codesSentTo("rider@mail.com").last())
        form.actionBtn.performClick()
        waitUntil("the new address form") { form(auth) !== form }
        form = form(auth)
        type(form.editText1, "rider@new.com")
        // The new address has no code yet, so it is requested by tapping the form's "Get code"
        // text before one can be typed.
        tapText(form.editText2, "Get code")
        waitUntil("the code") { server.users.codesSentTo("rider@new.com").isNotEmpty() }
        type(form.editText2, server.users.codesSentTo("rider@new.com").last())
        form.actionBtn.performClick()
        assertEquals(setOf(LoginRegisterActivity::class.java.name, AuthActivity::class.java.name), startedClasses(auth).toSet())
        assertNull(server.users.account("rider@mail.com"))
        assertNotNull(server.users.account("rider@new.com"))
    }

    @Test
    fun googleIsBoundUnlessAnotherAccountHasIt() {
        // Puts an account of GoogleSignInService's type on the device for the bind to use.
        AccountManager.get(app).addAccountExplicitly(Account("rider@gmail.com", GoogleSignInService.ACCOUNT_TYPE), null, null)
        registerAccount("other@mail.com", "password1")
        // Another account already holds the subject this device account gives, so the first bind
        // attempt is refused with a dialog.
        server.users.account("other@mail.com")!!.googleSub = googleSub
        registerAccount("rider@mail.com", "password1")
        val (_, fragment) = accountTab()
        fragment.mBinding.googleItem.performClick()
        dialogWith("This Google account is already bound to another account", tap = "Got it")
        server.users.account("other@mail.com")!!.googleSub = null
        // The second tap comes only after simulated time has passed, not right after the dialog
        // closes.
        pause()
        fragment.mBinding.googleItem.performClick()
        waitUntil("the binding") { fragment.mBinding.googleItem.desc == "Bound" }
        assertEquals(googleSub, server.users.account("rider@mail.com")!!.googleSub)
    }

    @Test
    fun googleBindKeepsTheLoadingDialogUntilItEnds() {
        AccountManager.get(app).addAccountExplicitly(Account("rider@gmail.com", GoogleSignInService.ACCOUNT_TYPE), null, null)
        registerAccount("rider@mail.com", "password1")
        val (_, fragment) = accountTab()
        // the server holds the bind until the test lets it answer
        val arrived = CountDownLatch(1)
        val answer = CountDownLatch(1)
        // The handler runs apart from the main thread: it signals that the request arrived, blocks
        // for up to 10 seconds until the test releases it, then stores the subject on the
        // signed-in user.
        server.route("user/third/bind") { call ->
            arrived.countDown()
            answer.await(10, TimeUnit.SECONDS)
            call.signedIn().googleSub = googleSub; null
        }
        fragment.mBinding.googleItem.performClick()
        waitUntil("the bind request") { arrived.count == 0L }
        pause()
        // While the request is held, the newest dialog must be the app's LoadingDialog and still
        // showing; one dismissed early or replaced by another dialog fails here.
        assertTrue(ShadowDialog.getLatestDialog().let { it is LoadingDialog && it.isShowing })
        answer.countDown()
        waitUntil("the binding") { fragment.mBinding.googleItem.desc == "Bound" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun googleIsUnboundAfterConfirming() {
        registerAccount("rider@mail.com", "password1")
        server.users.account("rider@mail.com")!!.googleSub = googleSub
        val (_, fragment) = accountTab()
        // The subject was set directly on the server, so the row reads "Bound" from the loaded
        // profile before the tap.
        waitUntil("the profile") { fragment.mBinding.googleItem.desc == "Bound" }
        fragment.mBinding.googleItem.performClick()
        dialogWith("Unbind Google?", tap = "Confirm")
        waitUntil("the unbinding") { fragment.mBinding.googleItem.desc == "Not bound" }
        assertNull(server.users.account("rider@mail.com")!!.googleSub)
    }

    @Test
    fun pictureShareToMissingInstagramReportsIt() {
        val main = launch(MainActivity::class.java)
        // Robolectric then resolves each started intent against installed packages, and no
        // Instagram app is installed here, so the share cannot start it.
        shadowOf(app).checkActivities(true)
        // Stays 0 unless onFail is called, so the assertion also fails when no failure is
        // reported.
        var failure = 0
        ShareSDKHelper.init("com.oblebex.rider.fileProvider")
        ShareSDKHelper.shareImage(main, SharePlatform.instagram, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888),
            object : ShareSDKHelper.ShareCallback {
                override fun onFail(code: Int) { failure = code }
            })
        assertEquals(ShareSDKHelper.CODE_INSTAGRAM_NOT_INSTALLED, failure)
    }

    @Test
    fun pictureSharedToFacebookIsServedAtItsLink() {
        val main = launch(MainActivity::class.java)
        // A current Facebook access token for the app's own app id; it is set back to null at the
        // end.
        AccessToken.setCurrentAccessToken(AccessToken("token", app.getString(R.string.facebook_app_id), "1", null, null, null, null, null, null, null))
        ShareSDKHelper.shareImage(main, SharePlatform.facebook, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888))
        // The share starts Facebook's activity with protocol arguments in the intent; the
        // picture's link is the single entry of the "media" array in the "params" bundle.
        val request = shadowOf(main).nextStartedActivity.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")!!
        val link = request.getBundle("params")!!.getStringArray("media")!!.single()
        // Facebook reads the picture back through the link
        val picture = app.contentResolver.openInputStream(Uri.parse(link)).use { BitmapFactory.decodeStream(it) }
        // The bitmap was 4 by 3 pixels, so a decoded 4 by 3 picture shows the link serves the
        // shared image.
        assertEquals(4 to 3, picture.width to picture.height)
        AccessToken.setCurrentAccessToken(null)
    }
}

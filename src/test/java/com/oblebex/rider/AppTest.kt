package com.oblebex.rider

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.facebook.internal.FacebookInitProvider
import com.oblebex.rider.login.activity.EmailVerifyType
import com.oblebex.rider.model.GlobalValue
import com.oblebex.rider.model.UserViewModel
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.PreferenceUtil
import com.oblebex.stubs.backend.BackendServer
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast

/**
 * Base of the app's tests: the backend stand-in running with the app's base-URL setting on it, and the host's
 * part (launching what the app starts, waiting for its work, reading the screen).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: BackendServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        if (System.getProperty("test.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        // a device whose sign-in service is Google Play services' (the stand-in), not the framework's credential service
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // Android creates the manifest's content providers at start; Robolectric leaves that to the host
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.oblebex.rider.FacebookInitProvider")
        // and grants the manifest's install-time permissions
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET)
        server = BackendServer().start()
        PreferenceUtil.putString(app, Constant.BASE_URL, server.url)
        GlobalValue.userToken = ""
        GlobalValue.login = false
    }

    @After
    fun stopBackend() = server.stop()

    /** Runs the main looper (its clock too) until [done] holds, as the app's requests come back. */
    fun waitUntil(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            if (done()) return
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Lets the app's clock move on, as a person waits before the next tap. */
    fun pause(ms: Long = 600) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    fun <A : Activity> launch(cls: Class<A>, intent: Intent? = null): A = Robolectric.buildActivity(cls, intent).setup().get()

    /** The next activity that [from] (or the application) started, launched as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun follow(from: Activity): Activity {
        lateinit var intent: Intent
        waitUntil("an activity start") {
            (shadowOf(from).nextStartedActivity ?: shadowOf(app).nextStartedActivity)?.also { intent = it } != null
        }
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** The classes of all activities started from [from] (or the application), waiting for the first. */
    fun startedClasses(from: Activity): List<String> {
        val started = mutableListOf<Intent>()
        waitUntil("an activity start") { startedIntent(from)?.let { started += it } != null }
        while (true) started += startedIntent(from) ?: break
        return started.map { it.component!!.className }
    }

    fun startedIntent(from: Activity): Intent? = shadowOf(from).nextStartedActivity ?: shadowOf(app).nextStartedActivity

    fun texts(view: View, shownOnly: Boolean = true): List<String> = when {
        shownOnly && !view.isShown -> emptyList()
        view is EditText -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), shownOnly) }
        else -> emptyList()
    }

    fun screen(activity: Activity): List<String> = texts(activity.window.decorView)

    fun type(field: View, text: String) {
        val edit = field as? EditText ?: descendants(field).filterIsInstance<EditText>().first()
        edit.setText(text)
    }

    fun tapText(root: View, text: String) {
        var view: View = descendants(root).filterIsInstance<TextView>().first { it.text.toString() == text && it.isShown }
        // a tap on a text goes to the row or button that holds it
        while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
        view.performClick()
    }

    fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { descendants(g.getChildAt(it)) } } ?: emptyList())

    /** Runs [block] on the main thread as the app's coroutines do, waiting for it as the looper runs. */
    fun <T> await(block: suspend () -> T): T {
        var result: Result<T>? = null
        MainScope().launch { result = runCatching { block() } }
        waitUntil("the call") { result != null }
        return result!!.getOrThrow()
    }

    /**
     * An account made through the app's own calls (its code read from the server's outbox); it stays signed in.
     * Whoever was signed in is signed out first, as the sign-up screen needs, so no reload of their profile is left.
     */
    fun registerAccount(email: String, password: String) = runBlocking {
        GlobalValue.login = false
        val users = UserViewModel()
        users.sendEmailCode(email, EmailVerifyType.REGISTER)
        val uuid = users.verifyEmail(email, server.users.codesSentTo(email).last(), EmailVerifyType.REGISTER)
        users.emailRegister(uuid, email, password)
    }

    /** Waits for a dialog showing [text], then taps [tap] on it (when given). */
    fun dialogWith(text: String, tap: String? = null) {
        waitUntil("a dialog with $text") {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { text in texts(it) } == true
        }
        tap?.let { tapText(ShadowDialog.getLatestDialog().window!!.decorView, it) }
    }

    fun latestToast(): String? =
        ShadowToast.getLatestToast()?.view?.let { texts(it, shownOnly = false).joinToString(" ") }
}

package com.oblebex.rider

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.facebook.internal.FacebookInitProvider
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.PreferenceUtil
import com.oblebex.stubs.backend.BackendServer
import com.oblebex.stubs.device.BikeComputer
import com.oblebex.stubs.device.Radio
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager
import java.io.File

/**
 * The start command (README): runs the app in its host, Robolectric. Starts the backend stand-in, points the app's
 * base-URL setting at it, puts a bike computer in range, launches the manifest's launcher activity (or -Dstart.activity=<class>), follows the
 * activities that each one starts, as the system would, then prints the texts on screen and writes a screenshot
 * (-Dstart.screenshot, default target/screenshot.png), at a phone's screen size and density.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // the device: Google Play services' sign-in (the stand-in) instead of the framework's credential service,
        // and the manifest's content providers created at start
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.oblebex.rider.FacebookInitProvider")
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET)
        // a bike computer in range, with two rides on it
        Radio.devices += BikeComputer("OBLEBEX M5 AB123", "C0:FF:EE:00:00:05", "M5").apply {
            recordRide("20261201083000", 3000)
            recordRide("20261202090000", 500)
        }
        val server = BackendServer().start()
        PreferenceUtil.putString(app, Constant.BASE_URL, server.url)
        val first = System.getProperty("start.activity")?.let { Intent().setClassName(app, it) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity = launch(first)
        while (true) {
            ShadowLooper.idleMainLooper()
            val next = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity ?: break
            activity = launch(next)
        }
        println("Screen: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  $it") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.screenshot", "target/screenshot.png"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        server.stop()
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

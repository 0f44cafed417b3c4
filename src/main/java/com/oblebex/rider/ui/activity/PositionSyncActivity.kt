/*
 * Declares the satellite data screen, plus a stateless Launcher, got from launcher(), that starts
 * it with no extras.
 */
package com.oblebex.rider.ui.activity

import android.app.Activity
import android.content.Intent
import com.oblebex.rider.base.TitleBarActivity

/** The device's satellite data (its title). */
class PositionSyncActivity : TitleBarActivity() {
    class Launcher {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, PositionSyncActivity::class.java))
        }
    }

    companion object {
        fun launcher() = Launcher()
    }
}

/*
 * Declares the device's Wi-Fi list screen and a launcher that starts it with no extras.
 */
package com.oblebex.rider.ui.activity

import android.app.Activity
import android.content.Intent
import com.oblebex.rider.base.TitleBarActivity

/** The device's Wi-Fi networks (its title). */
class WifiListActivity : TitleBarActivity() {
    companion object {
        fun startActivity(activity: Activity) {
            activity.startActivity(Intent(activity, WifiListActivity::class.java))
        }
    }
}

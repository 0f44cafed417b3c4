/*
 * Declares the Wi-Fi network screen and a launcher that passes the network's name as the String
 * extra "wifiName".
 */
package com.oblebex.rider.ui.activity

import android.app.Activity
import android.content.Intent
import com.oblebex.rider.base.TitleBarActivity

/** The Wi-Fi network the device is on (its title). */
class WifiDetailActivity : TitleBarActivity() {
    companion object {
        const val KEY_WIFI_NAME = "wifiName"

        fun startActivity(activity: Activity, wifiName: String) {
            activity.startActivity(Intent(activity, WifiDetailActivity::class.java).putExtra(KEY_WIFI_NAME, wifiName))
        }
    }
}

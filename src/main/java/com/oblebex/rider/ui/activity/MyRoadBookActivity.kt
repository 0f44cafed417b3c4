/*
 * Declares the screen of the rider's own road books and its launcher, which passes the position as
 * Double extras under "lon" and "lat".
 */
package com.oblebex.rider.ui.activity

import android.app.Activity
import android.content.Intent
import com.oblebex.rider.base.TitleBarActivity

/** The rider's own road books (its title). */
class MyRoadBookActivity : TitleBarActivity() {
    companion object {
        const val KEY_LON = "lon"
        const val KEY_LAT = "lat"

        fun startActivity(activity: Activity, lon: Double, lat: Double) {
            activity.startActivity(Intent(activity, MyRoadBookActivity::class.java).putExtra(KEY_LON, lon).putExtra(KEY_LAT, lat))
        }
    }
}

/*
 * Declares the single road-book screen and its launcher. The launcher passes the position as
 * Double extras "lon" and "lat" and the road book's id as a Long extra "id", so it must be read
 * back as a Long.
 */
package com.oblebex.rider.ui.activity

import android.app.Activity
import android.content.Intent
import com.oblebex.rider.base.TitleBarActivity

/** One road book, seen from the rider's position (its title). */
class RoadBookDetailActivity : TitleBarActivity() {
    companion object {
        const val KEY_LON = "lon"
        const val KEY_LAT = "lat"
        const val KEY_ID = "id"

        fun startActivity(activity: Activity, lon: Double, lat: Double, id: Long) {
            activity.startActivity(
                Intent(activity, RoadBookDetailActivity::class.java).putExtra(KEY_LON, lon).putExtra(KEY_LAT, lat).putExtra(KEY_ID, id),
            )
        }
    }
}

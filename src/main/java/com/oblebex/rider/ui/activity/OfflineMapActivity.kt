/*
 * Declares the offline map screen and a launcher. The launcher passes the position as Double
 * extras under "longitude" and "latitude", not the "lon" and "lat" keys the road-book screens use.
 */
package com.oblebex.rider.ui.activity

import android.app.Activity
import android.content.Intent
import com.oblebex.rider.base.TitleBarActivity

/** Offline maps for the device, around the rider's position (its title). */
class OfflineMapActivity : TitleBarActivity() {
    companion object {
        const val KEY_LONGITUDE = "longitude"
        const val KEY_LATITUDE = "latitude"

        fun startActivity(activity: Activity, longitude: Double, latitude: Double) {
            activity.startActivity(
                Intent(activity, OfflineMapActivity::class.java).putExtra(KEY_LONGITUDE, longitude).putExtra(KEY_LATITUDE, latitude),
            )
        }
    }
}

/*
 * Returns the rider's last known position as a LatLong, after first checking the fine-location
 * permission and then asking each enabled provider in turn.
 */
package com.oblebex.rider.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.oblebex.rider.base.BaseBindingActivity
import com.oblebex.rider.entity.LatLong

/**
 * The rider's position.
 */
object LocationHelper {
    /** The last known position, once location may be read; throws without the permission or a position. */
    suspend fun checkLocationPermission(activity: BaseBindingActivity<*>): Any {
        // Without the fine-location permission the provider lookups below would be refused, so the
        // call fails early with its own message.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("location permission not granted")
        }
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Providers come in the manager's order, and the first one holding a cached fix wins; no
        // new fix is requested, so the position may be stale.
        val location = manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
            ?: throw IllegalStateException("no position yet")
        return LatLong(location.latitude, location.longitude)
    }
}

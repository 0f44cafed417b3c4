// Stand-in for the fused location provider of Google Play services (play-services-location). The served SDK only
// asks Google Play services, a host that is absent here (it answers SERVICE_INVALID), so these are the members the
// app calls, taking their fixes from Android's own LocationManager (its GPS and network providers).
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

/** What the app asks of the provider: how often, how exactly, and how many fixes (then it stops by itself). */
class LocationRequest private constructor() {
    var priority = PRIORITY_HIGH_ACCURACY
    var interval = 0L
    var fastestInterval = 0L
    var numUpdates = Int.MAX_VALUE

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100

        @JvmStatic
        fun create() = LocationRequest()
    }
}

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** The newest fix that a provider still holds (null when none has one); fails without the location permission. */
    val lastLocation: Task<Location?>
        get() = try {
            Tasks.forResult(PROVIDERS.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        var left = request.numUpdates
        val listener = LocationListener { location ->
            if (left-- > 0) callback.onLocationResult(LocationResult(listOf(location)))
            if (left == 0) removeLocationUpdates(callback)
        }
        listeners.put(callback, listener)?.let { manager.removeUpdates(it) }
        PROVIDERS.filter { manager.isProviderEnabled(it) }.forEach {
            manager.requestLocationUpdates(it, request.fastestInterval, 0f, listener, looper)
        }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    private companion object {
        val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    }
}

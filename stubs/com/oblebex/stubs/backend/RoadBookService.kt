// Part of the backend stand-in (see BackendServer): the road books that riders have published, listed nearest to the
// asking rider first, a page at a time.
package com.oblebex.stubs.backend

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class RoadBookService(private val server: BackendServer) {
    private class RoadBook(val id: Long, val name: String, val distance: Double, val elevation: Double, val lat: Double, val lon: Double)

    private val roadBooks = mutableListOf<RoadBook>()

    /** Publishes a road book that starts at [lat], [lon]: [distance] long and [elevation] of climb, in metres. */
    @Synchronized
    fun publish(name: String, lat: Double, lon: Double, distance: Double = 30_000.0, elevation: Double = 300.0): Long {
        roadBooks += RoadBook(roadBooks.size + 1L, name, distance, elevation, lat, lon)
        return roadBooks.size.toLong()
    }

    fun register() = server.route("roadbook/hot") { call ->
        val lat = call.body.get("lat").asDouble
        val lon = call.body.get("lon").asDouble
        val pageNo = call.body.get("pageNo").asInt.coerceAtLeast(1)
        val pageSize = call.body.get("pageSize").asInt.coerceAtLeast(1)
        val found = roadBooks.filter { it.name.contains(call.string("name"), ignoreCase = true) }
            .sortedBy { metresBetween(lat, lon, it.lat, it.lon) }
        mapOf(
            "records" to found.drop((pageNo - 1) * pageSize).take(pageSize),
            "current" to pageNo,
            "pages" to (found.size + pageSize - 1) / pageSize,
        )
    }

    /** The great-circle distance (haversine). */
    private fun metresBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val a = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(a))
    }

    private companion object {
        const val EARTH_RADIUS_M = 6_371_000.0
    }
}

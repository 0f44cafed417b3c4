/*
 * Latitude and longitude pair that GoogleGeometry carries as a result's position.
 */
package com.oblebex.rider.repo.network.google

data class GoogleLocation(
    val lat: Double,
    val lng: Double
)

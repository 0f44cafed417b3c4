/*
 * Holds a route's overall path as the single points string GoogleRoute carries.
 */
package com.oblebex.rider.repo.network.google

data class GoogleOverviewPolyline(
    val points: String
)

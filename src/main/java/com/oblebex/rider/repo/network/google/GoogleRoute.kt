/*
 * One directions route: its list of legs plus the overview path for the whole route.
 */
package com.oblebex.rider.repo.network.google

data class GoogleRoute(
    val legs: List<GoogleLeg>,
    val overview_polyline: GoogleOverviewPolyline
)

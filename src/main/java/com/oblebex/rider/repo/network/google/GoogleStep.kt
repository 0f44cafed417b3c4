/*
 * Plain data holder for one route step: distance, duration, endpoints, instruction text and
 * polyline.
 */
package com.oblebex.rider.repo.network.google

data class GoogleStep(
    val distance: GoogleDistance,
    val duration: GoogleDuration,
    val start_location: GoogleLocation,
    val end_location: GoogleLocation,
    val html_instructions: String,
    val polyline: GooglePolyline
)

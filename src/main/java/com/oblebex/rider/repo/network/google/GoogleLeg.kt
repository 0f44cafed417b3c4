/*
 * One route leg: distance, duration, start and end addresses, plus its step list.
 */
package com.oblebex.rider.repo.network.google

data class GoogleLeg(
    val distance: GoogleDistance,
    val duration: GoogleDuration,
    val start_address: String,
    val end_address: String,
    val steps: List<GoogleStep>
)

/*
 * One place match from a search: name, address, place id and position.
 */
package com.oblebex.rider.repo.network.google

data class GooglePlaceResult(
    val name: String,
    val geometry: GoogleGeometry,
    val formatted_address: String,
    val place_id: String
)

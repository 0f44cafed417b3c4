/*
 * Place search reply from searchLocation: matched places plus a status string.
 */
package com.oblebex.rider.repo.network.google

data class GooglePlacesSearchResponse(
    val results: List<GooglePlaceResult>,
    val status: String
)

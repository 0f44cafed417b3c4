/*
 * One address result: formatted address, position and its list of address components.
 */
package com.oblebex.rider.repo.network.google

data class GoogleResult(
    val formatted_address: String,
    val geometry: GoogleGeometry,
    val address_components: List<GoogleAddressComponent>
)

/*
 * One address component; types tags its role, such as country.
 */
package com.oblebex.rider.repo.network.google

data class GoogleAddressComponent(
    val long_name: String,
    val short_name: String,
    val types: List<String>
)

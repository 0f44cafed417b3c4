/*
 * Reverse-geocoding reply. Both helpers pick the first result that has a country-typed component
 * and read from that result.
 */
package com.oblebex.rider.repo.network.google

import com.oblebex.rider.utils.LogHelper

data class GoogleGeocodingResponse(
    val results: List<GoogleResult>,
    val status: String
) {
    fun getFirstAddress(): String {
        // Returns that result's formatted address, or an empty string when no result has a country
        // component.
        return results.find { it.address_components.find { component -> component.types.contains("country") } != null }
            ?.formatted_address
            ?: ""
    }

    fun isLocationInChina(): Boolean {
        val isInChina = results.find { it.address_components.find { component -> component.types.contains("country") } != null }
            ?.let {
                // first cannot throw here because find already matched a country component; a
                // short name of CN gives true.
                it.address_components.first { component -> component.types.contains("country") }.short_name == "CN"
            }
            ?: false
        LogHelper.logd("GoogleGeocodingResponse", "isInChina:$isInChina")
        return isInChina
    }
}

/*
 * Forwards direction, reverse-geocoding and place-search calls to the shared googleApi, returning
 * raw Retrofit Responses so callers check success and read bodies themselves.
 */
package com.oblebex.rider.repo.network.google

import retrofit2.Response

object GoogleRepo {

    suspend fun getDirections(origin: String, destination: String, waypoints: String): Response<GoogleDirectionsResponse> {
        return GoogleRetrofitInstance.googleApi.getDirections(origin, destination, waypoints)
    }

    suspend fun getLocationInfo(
        longitude: Double,
        latitude: Double,
    ): Response<GoogleGeocodingResponse> {
        // Arguments arrive longitude first but are sent latitude first, so longitude 13.4 and
        // latitude 52.5 become "52.5,13.4"; searchLocation does the same.
        return GoogleRetrofitInstance.googleApi.getLocationInfo(
            "$latitude,$longitude",
        )
    }

    suspend fun searchLocation(
        location: String,
        longitude: Double,
        latitude: Double,
    ): Response<GooglePlacesSearchResponse> {
        return GoogleRetrofitInstance.googleApi.searchLocation(
            location,
            "$latitude,$longitude"
        )
    }
}

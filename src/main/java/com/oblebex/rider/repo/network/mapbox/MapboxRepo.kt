package com.oblebex.rider.repo.network.mapbox

/**
 * Each call returns the raw Retrofit Response, so callers must check isSuccessful and handle a
 * possibly null body themselves.
 */
object MapboxRepo {
    // Function to get directions from Mapbox API
    suspend fun getDirections(coordinates: String): retrofit2.Response<DirectionResponse> {
        return RetrofitInstance.mapboxApi.getDirections(coordinates = coordinates)
    }

    // Function to get location information from Mapbox API
    suspend fun getLocationInfo(longitude: Double, latitude: Double): retrofit2.Response<LocationResponse> {
        return RetrofitInstance.mapboxApi.getLocationInfo(longitude = longitude, latitude = latitude)
    }

    // Function to search location from Mapbox API
    suspend fun searchLocation(location: String, proximity: String): retrofit2.Response<SearchLocationResponse> {
        return RetrofitInstance.mapboxApi.searchLocation(location = location, proximity = proximity)
    }
}

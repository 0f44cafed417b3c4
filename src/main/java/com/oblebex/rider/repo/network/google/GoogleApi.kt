/*
 * Declares Retrofit suspend endpoints for Google Maps directions, reverse geocoding and place text
 * search. Each returns a raw Response, so callers check success themselves. Key and language
 * default from the file-level constant and LocalUtil.
 */
package com.oblebex.rider.repo.network.google

import com.oblebex.rider.utils.LocalUtil

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

private const val GOOGLE_MAP_API_KEY = "YOUR_GOOGLE_MAPS_API_KEY"

interface GoogleApi {

    /**
     * Defaults to walking mode; Retrofit leaves avoid out of the URL when it is null, but
     * waypoints is always sent.
     */
    @GET("maps/api/directions/json")
    suspend fun getDirections(
        @Query("origin") origin: String,
        @Query("destination") destination: String,
        @Query("waypoints") waypoints: String,
        @Query("key") apiKey: String = GOOGLE_MAP_API_KEY,
        @Query("mode") mode: String = "walking",
        @Query("avoid") avoid: String? = null,
        @Query("language") language: String = LocalUtil.getLanguage()
    ): Response<GoogleDirectionsResponse>

    /**
     * The latlng string is sent as given; replies are read through GoogleGeocodingResponse.
     */
    @GET("maps/api/geocode/json")
    suspend fun getLocationInfo(
        @Query("latlng") longitude: String,
        @Query("key") apiKey: String = GOOGLE_MAP_API_KEY,
        @Query("language") language: String = LocalUtil.getLanguage()
    ): Response<GoogleGeocodingResponse>


    /**
     * The location string is sent alongside the free-text query.
     */
    @GET("maps/api/place/textsearch/json")
    suspend fun searchLocation(
        @Query("query") query: String,
        @Query("location") location: String,
        @Query("key") apiKey: String = GOOGLE_MAP_API_KEY,
        @Query("language") language: String = LocalUtil.getLanguage()
    ): Response<GooglePlacesSearchResponse>
}

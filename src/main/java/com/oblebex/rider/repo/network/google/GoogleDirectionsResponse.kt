/*
 * Directions reply holding the routes and the status string.
 */
package com.oblebex.rider.repo.network.google

data class GoogleDirectionsResponse(
    val routes: List<GoogleRoute>,
    val status: String
) {
    /**
     * Sums leg distances of the first route only, so legs of 1200 and 800 give 2000; no routes
     * give 0.
     */
    fun getTotalDistance(): Int {
        return routes.firstOrNull()?.legs?.sumOf { it.distance.value } ?: 0
    }
}

/*
 * Holds one points string, the same shape as GoogleOverviewPolyline but a separate type.
 */
package com.oblebex.rider.repo.network.google

data class GooglePolyline(
    val points: String
)

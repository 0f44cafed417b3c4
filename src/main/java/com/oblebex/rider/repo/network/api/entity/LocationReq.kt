/*
 * Plain data holder for one coordinate pair, latitude then longitude.
 */
package com.oblebex.rider.repo.network.api.entity

data class LocationReq(
    val latitude: Double, val longitude: Double
)

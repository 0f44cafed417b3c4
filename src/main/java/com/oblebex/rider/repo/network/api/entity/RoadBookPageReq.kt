/*
 * Holds a coordinate with mutable page number, page size and name fields.
 */
package com.oblebex.rider.repo.network.api.entity

data class RoadBookPageReq(
    val lat: Double, val lon: Double, var pageNo: Int, var pageSize: Int, var name: String = ""
)

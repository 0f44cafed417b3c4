package com.oblebex.rider.entity

/** A road book (a planned route) as the backend lists it: its length and climb in metres. */
data class RoadBook(val id: Long, val name: String, val distance: Double, val elevation: Double)

/** One page of road books; current and pages count from 1. */
data class RoadBookPageInfo(val records: List<RoadBook>, val current: Int, val pages: Int)

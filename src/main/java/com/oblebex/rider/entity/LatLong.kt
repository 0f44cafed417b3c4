package com.oblebex.rider.entity

/** A position. */
data class LatLong(val latitude: Double, val longitude: Double)

/*
 * Holds the GoogleLocation point that place and address results carry as geometry.
 */
package com.oblebex.rider.repo.network.google

data class GoogleGeometry(
    val location: GoogleLocation
)

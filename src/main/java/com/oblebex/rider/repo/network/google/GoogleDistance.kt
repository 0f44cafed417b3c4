/*
 * Distance pair: display text plus the integer value that getTotalDistance sums.
 */
package com.oblebex.rider.repo.network.google

data class GoogleDistance(
    val text: String,
    val value: Int
)

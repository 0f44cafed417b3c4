/*
 * Duration pair: display text and its integer value.
 */
package com.oblebex.rider.repo.network.google

data class GoogleDuration(
    val text: String,
    val value: Int
)

package com.oblebex.rider.entity

/** The server's state of one ride file of a device: status 1 once uploaded, with the ride made from it. */
data class FitSyncRecord(val fileName: String, val status: Int, val appActivity: Record?)

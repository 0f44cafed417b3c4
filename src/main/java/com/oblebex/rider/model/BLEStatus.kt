package com.oblebex.rider.model

/** The state of the phone's Bluetooth. */
enum class BLEStatus { OFF, ON }

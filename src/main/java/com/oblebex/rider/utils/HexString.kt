package com.oblebex.rider.utils

/** Two hex digits for a byte. */
fun toHexString(b: Byte): String = "%02x".format(b.toInt() and 0xFF)

package com.oblebex.rider.utils

/**
 * Reading the devices' command frames (see [P6Helper]).
 */
object ProtocolHelper {
    /** The frame's id and payload, or a failure for bytes that are no whole frame. */
    fun parseReceiveData(data: ByteArray): Result<Pair<Byte, ByteArray>> = runCatching {
        require(P6Helper.getP6DataValid(data)) { "not a frame" }
        P6Helper.getP6Id(data).toByte() to P6Helper.getPayload(data)
    }
}

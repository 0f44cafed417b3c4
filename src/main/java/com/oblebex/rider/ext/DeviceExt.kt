/*
 * Adds a connection check for a device, and writes a string into a fixed-width byte field of a
 * sink, cut or zero-padded to fit.
 */
package com.oblebex.rider.ext

import com.oblebex.rider.entity.ConnectState
import com.oblebex.rider.entity.Device
import com.oblebex.rider.utils.LogHelper
import okio.BufferedSink
import java.io.IOException

fun Device.isConnected(): Boolean = status == ConnectState.CONNECTED

@Throws(IOException::class)
fun BufferedSink.writeUtf8Le(s: String, maxByteCount: Int) {
    val bytes = s.toByteArray(Charsets.UTF_8)
    val bs = bytes.copyOfRange(0, bytes.size.coerceAtMost(maxByteCount))
    LogHelper.logd("writeUtf8Le", "writeUtf8 $s ${bs.size}/${maxByteCount}")
    write(bs)
    // Left over bytes are nulls byte because new array
    val remainBytes = maxByteCount - bs.size
    if (remainBytes > 0) {
        val leftPadding = ByteArray(remainBytes)
        write(leftPadding)
    }
}

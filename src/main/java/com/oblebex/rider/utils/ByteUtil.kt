package com.oblebex.rider.utils

/**
 * Byte conversions of the device protocol; multi-byte numbers are little-endian.
 */
object ByteUtil {
    /** "0x" and two hex digits a byte, e.g. 04 00 04 gives "0x040004". */
    fun byteArrayToHexString(bytes: ByteArray): String = "0x" + bytes.joinToString("") { toHexString(it) }

    /** A readable dump: the bytes in hex, space-separated. */
    fun byteArrayToString(bytes: ByteArray): String = bytes.joinToString(" ") { toHexString(it) }

    fun getUnsigned8Bit(b: Byte): Int = b.toInt() and 0xFF

    fun getUnsigned32Bit(bytes: ByteArray): Long =
        (0 until 4).fold(0L) { acc, i -> acc or ((bytes[i].toLong() and 0xFF) shl (8 * i)) }

    fun getUnsignedThreeByteIntLittleEndian(bytes: ByteArray): Int =
        (0 until 3).fold(0) { acc, i -> acc or ((bytes[i].toInt() and 0xFF) shl (8 * i)) }

    fun intToUnsignedLittleEndian3Bytes(value: Int): ByteArray = ByteArray(3) { (value shr (8 * it)).toByte() }

    fun longTo8ByteArrayLittleEndian(value: Long): ByteArray = ByteArray(8) { (value shr (8 * it)).toByte() }
}

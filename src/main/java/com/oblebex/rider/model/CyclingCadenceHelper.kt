/*
 * Works out crank cadence in revolutions per minute from cycling speed-and-cadence packets.
 * calculateCadence parses each packet with bikeCandenceMeasurement and compares it with the
 * previous crank count and time kept in the fields, so one instance must get one sensor's packets
 * in order.
 */
package com.oblebex.rider.model

class CyclingCadenceHelper {
    var lastCrankTime = 0.0
    /**
     * Int.MAX_VALUE marks that no packet has been seen yet; the first packet only seeds the
     * baseline and yields 0.
     */
    var lastCrankCount = Int.MAX_VALUE

    /**
     * Reads little-endian fields at bytes 1 to 10 without looking at byte 0, so a packet needs at
     * least 11 bytes; event times come in 1/1024 s units.
     */
    fun bikeCandenceMeasurement(data: ByteArray): BikeCadenceMeasurement {
        val cumulativeWheelRevolutions =
            ((data[4].toInt() and 0xFF) shl 24) + ((data[3].toInt() and 0xFF) shl 16) + ((data[2].toInt() and 0xFF) shl 8) + (data[1].toInt() and 0xFF)
        val lastWheelEventTime =
            (((data[6].toInt() and 0xFF) shl 8) + ((data[5].toInt() and 0xFF))).toDouble() / 1024
        val cumulativeCrankRevolutions =
            ((data[8].toInt() and 0xFF) shl 8) + (data[7].toInt() and 0xFF)
        val lastCrankEventTime =
            (((data[10].toInt() and 0xFF) shl 8) + (data[9].toInt() and 0xFF)).toDouble() / 1024
        return BikeCadenceMeasurement(
            cumulativeWheelRevolutions,
            lastWheelEventTime,
            cumulativeCrankRevolutions,
            lastCrankEventTime
        )
    }

    fun calculateCadence(data: ByteArray): Int {
        val crankSet = bikeCandenceMeasurement(data)
        //首次连接，将当前时间点作为初始时间点
        if (lastCrankCount == Int.MAX_VALUE) {
            lastCrankCount = crankSet.cumulativeCrankRevolutions
            lastCrankTime = crankSet.lastCrankEventTime
        } else {
            // Both 16-bit fields roll over (the event time every 64 s), so the differences are
            // taken modulo their range.
            val crankDiff: Int = (crankSet.cumulativeCrankRevolutions - lastCrankCount) and 0xFFFF
            lastCrankCount = crankSet.cumulativeCrankRevolutions
            // An unchanged event time means no new crank event, so it returns 0 and keeps the old
            // time as the baseline.
            if (lastCrankTime != crankSet.lastCrankEventTime) {
                val elapsed = (crankSet.lastCrankEventTime - lastCrankTime + 64) % 64
                val timeDiff =
                    if (crankDiff > 0) elapsed / crankDiff else elapsed
                // Example: count 100 at 10.0 s, then 102 at 11.0 s, gives crankDiff 2, timeDiff
                // 0.5 s and cadence 120 rpm; going from 63.5 s to 0.5 s still gives 1.0 s elapsed.
                val cadence = (1 / timeDiff) * 60
                lastCrankTime = crankSet.lastCrankEventTime
                return cadence.toInt()
            }
        }
        return 0
    }

    class BikeCadenceMeasurement(
        var cumulativeWheelRevolutions: Int,
        var lastWheelEventTime: Double,
        var cumulativeCrankRevolutions: Int,
        var lastCrankEventTime: Double
    )
}

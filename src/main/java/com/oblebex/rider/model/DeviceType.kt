/*
 * Lists the supported device models, each with a string value equal to its name except ROCK_M1,
 * whose value is "ROCK-M1".
 */
package com.oblebex.rider.model

enum class DeviceType(var value: String) {
    M1("M1"),
    ROCK_M1("ROCK-M1"),
    M2("M2"),
    M3("M3"),
    M1PRO("M1PRO"),
    M5("M5"),
    M7("M7"),
    T1("T1"),
    T2("T2"),
    T3("T3"),
    T7("T7"),
    T20("T20"),
    RideStation("RideStation"),
    H1("H1"),
    H2("H2"),
    HeartRateBelt("HeartRateBelt"),
    P6("P6"),
    P2("P2");

    companion object {
        /**
         * Searches entries linearly by value and returns null for an unknown string, e.g.
         * from("ROCK_M1") gives null while from("ROCK-M1") gives ROCK_M1.
         */
        fun from(value: String) = entries.firstOrNull {
            it.value == value
        }
    }
}

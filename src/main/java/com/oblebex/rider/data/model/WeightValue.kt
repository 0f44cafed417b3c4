package com.oblebex.rider.data.model

enum class UnitSystem { METRIC, IMPERIAL }

/** A unit of body weight and the system it belongs to. */
enum class BodyWeightUnit(val unitSystem: UnitSystem, val perKilogram: Float) {
    Kilogram(UnitSystem.METRIC, 1f),
    Pound(UnitSystem.IMPERIAL, 2.20462f),
}

/** A body weight in a unit; no value when it is not known. */
data class WeightValue(val value: Float?, val unit: BodyWeightUnit) {
    /** The same weight in the unit of [system]. */
    fun transform(system: UnitSystem): WeightValue {
        val target = BodyWeightUnit.entries.first { it.unitSystem == system }
        return WeightValue(value?.let { it / unit.perKilogram * target.perKilogram }, target)
    }
}

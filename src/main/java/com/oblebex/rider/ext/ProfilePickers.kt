/*
 * Opens pick dialogs for the rider's profile values. Each wheel picker goes through pickInt: it
 * lists every whole number of a fixed range, starts the wheel at a starting value forced into that
 * range, and hands the chosen number to the callback only while the caller's scope is still
 * active. The weight picker works out its range from the unit, and the FTP-and-weight dialog only
 * sets the labels. The dialog itself collects the typed values.
 */
package com.oblebex.rider.ext

import androidx.fragment.app.FragmentActivity
import com.oblebex.rider.R
import com.oblebex.rider.data.model.BodyWeightUnit
import com.oblebex.rider.data.model.UnitSystem
import com.oblebex.rider.data.model.WeightValue
import com.oblebex.rider.ui.dialog.InputDoubleValueDialog
import com.oblebex.rider.ui.dialog.SinglePickDialog
import com.oblebex.rider.ui.dialog.setting.PickerValueSettingDialog
import com.oblebex.rider.ui.dialog.setting.RulerSettingDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlin.math.roundToInt

// The rider's profile values, picked on a wheel or typed in. The scope is the asking screen's: a pick that
// comes after it has ended is dropped.

private fun pickInt(activity: FragmentActivity, scope: CoroutineScope, title: Int, unit: String, range: IntRange, initial: Int, onPick: (Int) -> Unit) {
    // Each number of the range becomes one wheel entry as text, so 50..600 gives 551 entries.
    val values = range.map { it.toString() }
    // Forcing the start into the range keeps it on the wheel: an FTP of 700 starts at 600, and 20
    // starts at 50.
    SinglePickDialog(activity, activity.getString(title), unit, initial.coerceIn(range).toString(), ArrayList(values)) {
        if (scope.isActive) onPick(it.toInt())
    }.show()
}

/**
 * A start of 0 or below (no FTP in the profile) starts the wheel at 200.
 */
fun RulerSettingDialog.Companion.pickFtp(activity: FragmentActivity, scope: CoroutineScope, initial: Int, onPick: (Int) -> Unit) =
    pickInt(activity, scope, R.string.ftp, "W", 50..600, initial.takeIf { it > 0 } ?: 200, onPick)

/**
 * A start of 0 or below starts the wheel at 180.
 */
fun RulerSettingDialog.Companion.pickMhr(activity: FragmentActivity, scope: CoroutineScope, initial: Int, onPick: (Int) -> Unit) =
    pickInt(activity, scope, R.string.max_heart_rate, "bpm", 100..230, initial.takeIf { it > 0 } ?: 180, onPick)

/** A body weight in [unit], whole units from 30 kg to 200 kg. */
fun PickerValueSettingDialog.Companion.pickWeight(
    activity: FragmentActivity, scope: CoroutineScope, initial: Float?, unit: BodyWeightUnit, onPick: (WeightValue) -> Unit,
) {
    // The bounds are 30 and 200 times the unit's perKilogram, each rounded to a whole number.
    val range = (30 * unit.perKilogram).roundToInt()..(200 * unit.perKilogram).roundToInt()
    val label = if (unit == BodyWeightUnit.Kilogram) "kg" else "lb"
    // [initial] is rounded as it stands, with no unit conversion. Null starts at the range's
    // lowest value. The pick comes back as a whole number in [unit].
    pickInt(activity, scope, R.string.weight, label, range, initial?.roundToInt() ?: range.first) { onPick(WeightValue(it.toFloat(), unit)) }
}

/** FTP (W) and weight (in [unitSystem]'s unit), typed in together. */
fun InputDoubleValueDialog.Companion.setFtpAndWeight(activity: FragmentActivity, unitSystem: UnitSystem, onResult: (Double, Double) -> Unit) {
    // Any system other than METRIC only changes the label to lb. The dialog converts nothing, and
    // [onResult] gets the typed numbers as they are.
    val weightUnit = if (unitSystem == UnitSystem.METRIC) "kg" else "lb"
    InputDoubleValueDialog(
        activity, activity.getString(R.string.my_profile_title), "${activity.getString(R.string.ftp)} (W)",
        "${activity.getString(R.string.weight)} ($weightUnit)", onResult,
    ).show()
}

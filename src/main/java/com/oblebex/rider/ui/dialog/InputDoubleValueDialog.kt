/*
 * Wraps an AlertDialog built once in the constructor, with two decimal fields stacked vertically;
 * show displays it. OK parses both fields and calls onResult only if both parse. Otherwise the
 * dialog closes with nothing reported, as it also does on Cancel.
 */
package com.oblebex.rider.ui.dialog

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog

/** Two numbers typed in at once, each under its own hint; OK hands both on once both are numbers. */
class InputDoubleValueDialog(
    context: Context,
    title: String,
    firstHint: String,
    secondHint: String,
    private val onResult: (Double, Double) -> Unit,
) {
    /**
     * The fields are initialised before dialog because the builder below adds them to its layout.
     */
    private val first = field(context, firstHint)
    private val second = field(context, secondHint)
    private val dialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(first)
            addView(second)
        })
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            val a = first.text.toString().toDoubleOrNull()
            val b = second.text.toString().toDoubleOrNull()
            if (a != null && b != null) onResult(a, b)
        }
        .create()

    private fun field(context: Context, hint: String) = EditText(context).apply {
        this.hint = hint
        // Digits and a decimal point only; the signed flag is not set.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }

    fun show() = dialog.show()

    companion object
}

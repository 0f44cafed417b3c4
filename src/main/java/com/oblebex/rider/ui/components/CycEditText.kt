/*
 * Builds a sign-in input in code: an EditText, an optional code button beside it, and an error
 * line below. applyState sets the text, hint, input type, button visibility and error from a
 * FieldState, and any edit hides the error. The code button can start a 60-second countdown that
 * keeps it disabled. When it may be clicked again depends on both setEnabled and the end of the
 * countdown.
 */
package com.oblebex.rider.ui.components

import android.content.Context
import android.os.CountDownTimer
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import com.oblebex.rider.R
import com.oblebex.rider.ui.login.FieldState

/**
 * An input field of the sign-in forms: the text, an error tip under it, and for a verification code a button
 * that asks for the code and then counts down before it can ask again.
 */
class CycEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * Picks the input type in applyState. Only VerifyCode shows the code button.
     */
    sealed class InputStyle {
        class Email(val autoComplete: Boolean) : InputStyle()
        object Password : InputStyle()
        object VerifyCode : InputStyle()
    }

    private val editText = EditText(context)
    private val requestCodeView = TextView(context).apply {
        setText(R.string.get_verify_code)
        setTextColor(ContextCompat.getColorStateList(context, R.color.text_action))
        isVisible = false
    }
    private val errorView = TextView(context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.text_error))
        isVisible = false
    }
    /**
     * Set when a countdown starts and cleared when one finishes. While it is set, setEnabled keeps
     * the button off.
     */
    private var countdown: CountDownTimer? = null

    val text: String get() = editText.text.toString()

    init {
        orientation = VERTICAL
        addView(LinearLayout(context).apply {
            addView(editText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(requestCodeView)
        })
        addView(errorView)
        // The setText in applyState also fires this listener, which is why applyState sets the
        // error only after the text.
        editText.doAfterTextChanged { errorView.isVisible = false }
    }

    fun applyState(state: FieldState) {
        editText.setText(state.text)
        editText.hint = state.hint
        // Without autoComplete the flag part is 0, so the email type is left unchanged.
        editText.inputType = when (val style = state.style) {
            is InputStyle.Email -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or
                (if (style.autoComplete) InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE else 0)
            InputStyle.Password -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            InputStyle.VerifyCode -> InputType.TYPE_CLASS_NUMBER
        }
        requestCodeView.isVisible = state.style == InputStyle.VerifyCode
        state.error?.let { setErrorTips(it) } ?: run { errorView.isVisible = false }
    }

    fun setErrorTips(tips: String) {
        errorView.text = tips
        errorView.isVisible = true
    }

    /** Calls [action] after each change of the text. */
    fun doAfterTextChanged(action: () -> Unit) {
        // Each call adds another listener, and earlier ones stay.
        editText.doAfterTextChanged { action() }
    }

    fun setOnRequestVerifyCodeListener(listener: () -> Unit) {
        requestCodeView.setOnClickListener { listener() }
    }

    /** Keeps the code button off for a minute, showing the seconds left. */
    fun startCountdown() {
        // Cancels any running timer first, so two timers never write to the button.
        countdown?.cancel()
        requestCodeView.isEnabled = false
        countdown = object : CountDownTimer(COUNTDOWN_MS, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up: 59,400 ms left gives (59400 + 999) / 1000 = 60, so the label never
                // reaches 0 before onFinish.
                requestCodeView.text = context.getString(R.string.verify_code_countdown, (millisUntilFinished + 999) / 1000)
            }

            override fun onFinish() {
                countdown = null
                requestCodeView.setText(R.string.get_verify_code)
                // Follows the field's own enabled state, so a field disabled during the countdown
                // stays off.
                requestCodeView.isEnabled = isEnabled
            }
        }.start()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        editText.isEnabled = enabled
        requestCodeView.isEnabled = enabled && countdown == null
    }

    override fun onDetachedFromWindow() {
        // Stops the timer so it does not keep updating a detached view.
        countdown?.cancel()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val COUNTDOWN_MS = 60_000L
    }
}

package com.oblebex.rider.widget

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import com.oblebex.rider.R
import com.oblebex.rider.databinding.ViewCustomInputBinding

/**
 * An input box of the older sign-in screens: the text (hint and input type from the layout), a button that
 * clears it, and for a password a button that shows or hides it.
 */
class CustomInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private val binding = ViewCustomInputBinding.inflate(LayoutInflater.from(context), this, true)

    val content: String get() = binding.etInput.text.toString()

    init {
        val isPassword = context.obtainStyledAttributes(attrs, R.styleable.CustomInputView).use {
            binding.etInput.hint = it.getString(R.styleable.CustomInputView_android_hint)
            binding.etInput.inputType = it.getInt(R.styleable.CustomInputView_android_inputType, InputType.TYPE_CLASS_TEXT)
            binding.etInput.inputType and InputType.TYPE_MASK_VARIATION == InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        binding.ibVisible.isVisible = isPassword
        binding.ibDelete.isVisible = false
        binding.ibDelete.setOnClickListener { binding.etInput.text = null }
        binding.ibVisible.setOnClickListener {
            binding.ibVisible.isSelected = !binding.ibVisible.isSelected
            binding.etInput.inputType = InputType.TYPE_CLASS_TEXT or if (binding.ibVisible.isSelected) {
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
        }
        binding.etInput.doAfterTextChanged { binding.ibDelete.isVisible = !it.isNullOrEmpty() }
    }

    /** Calls [listener] with the text after each change. */
    fun setOnAfterTextChanged(listener: (String) -> Unit) {
        binding.etInput.doAfterTextChanged { listener(it.toString()) }
    }
}

/*
 * Shows short toasts with a custom view inflated from the toast layout using the application
 * context; the public calls differ only in the drawable they pass to show, and 0 means no icon.
 */
package com.oblebex.rider.utils

import android.view.LayoutInflater
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.core.view.isVisible
import com.oblebex.rider.R
import com.oblebex.rider.base.ContextProvider
import com.oblebex.rider.databinding.ToastBinding

/**
 * Short toasts on the toast layout: plain, or with a success, failure or warning icon.
 */
object ToastUtil {
    fun showShort(msg: String) = show(msg, 0)

    fun showShortSucceed(msg: String) = show(msg, R.drawable.ic_toast_succeed)

    fun showShortFail(msg: String) = show(msg, R.drawable.ic_toast_fail)

    fun showShortWarning(msg: String) = show(msg, R.drawable.ic_toast_warning)

    private fun show(msg: String, @DrawableRes icon: Int) {
        val context = ContextProvider.applicationContext
        val binding = ToastBinding.inflate(LayoutInflater.from(context))
        binding.tvToast.text = msg
        binding.imgToast.isVisible = icon != 0
        if (icon != 0) binding.imgToast.setImageResource(icon)
        Toast(context).apply {
            duration = Toast.LENGTH_SHORT
            // Custom toast views are deprecated, and from Android 11 they are not shown while the
            // app is in the background.
            @Suppress("DEPRECATION")
            view = binding.root
        }.show()
    }
}

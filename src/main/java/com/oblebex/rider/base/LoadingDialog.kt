package com.oblebex.rider.base

import android.app.Dialog
import android.content.Context
import androidx.viewbinding.ViewBinding
import com.oblebex.rider.R

/**
 * A modal that holds a loading view (the plain or the cycling one) while work runs.
 */
class LoadingDialog(context: Context, binding: ViewBinding) : Dialog(context, R.style.LoadingDialog) {
    init {
        setContentView(binding.root)
        setCancelable(false)
    }
}

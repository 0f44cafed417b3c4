package com.oblebex.rider.base

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import com.oblebex.rider.R
import com.oblebex.rider.databinding.DialogLoadingBinding
import com.oblebex.rider.databinding.DialogLoadingCyclingBinding

/**
 * A modal that holds a loading view (the plain or the cycling one) while work runs.
 */
class LoadingDialog(context: Context, binding: ViewBinding) : Dialog(context, R.style.LoadingDialog) {
    init {
        setContentView(binding.root)
        setCancelable(false)
    }

    companion object {
        fun plain(context: Context) = LoadingDialog(context, DialogLoadingBinding.inflate(LayoutInflater.from(context)).apply {
            tvMessage.setText(R.string.loading)
        })

        fun cycling(context: Context) =
            LoadingDialog(context, DialogLoadingCyclingBinding.inflate(LayoutInflater.from(context)))
    }
}

package com.oblebex.rider.base

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialog
import androidx.viewbinding.ViewBinding

/**
 * Base of the app's dialogs: inflates the binding named by the type argument, sizes and places the window
 * (width and height in pixels or a LayoutParams constant), then calls initView.
 */
abstract class BaseDialog<VB : ViewBinding>(
    context: Context,
    private val dimWidth: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    private val dimHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    private val gravity: Int = Gravity.CENTER,
    private val animStyle: Int = 0,
) : AppCompatDialog(context) {
    lateinit var mBinding: VB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = inflateBinding(this, layoutInflater)
        setContentView(mBinding.root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(dimWidth, dimHeight)
            setGravity(gravity)
            if (animStyle != 0) setWindowAnimations(animStyle)
        }
        initView()
    }

    open fun initView() {}
}

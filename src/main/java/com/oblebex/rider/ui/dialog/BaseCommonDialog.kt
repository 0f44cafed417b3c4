package com.oblebex.rider.ui.dialog

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.oblebex.rider.base.BaseDialog
import com.oblebex.rider.databinding.DialogCommonBinding
import com.oblebex.rider.utils.ScreenUtil
import kotlin.math.roundToInt

/**
 * A message dialog built in steps: an icon, a title, a subtitle, a content text and up to two buttons. A button
 * dismisses the dialog, then runs its click action.
 */
class BaseCommonDialog private constructor(context: Context) :
    BaseDialog<DialogCommonBinding>(context, dimWidth = (ScreenUtil.getScreenWidth(context) * 0.8f).roundToInt()) {

    @DrawableRes
    private var icon = 0
    private var title: CharSequence? = null
    private var subTitle: CharSequence? = null
    private var content: CharSequence? = null
    private var negative: Pair<CharSequence, () -> Unit>? = null
    private var positive: Pair<CharSequence, () -> Unit>? = null

    fun icon(@DrawableRes id: Int) = apply { icon = id }

    fun title(@StringRes id: Int) = title(context.getString(id))

    fun title(text: String) = apply { title = text }

    fun subTitle(@StringRes id: Int) = subTitle(context.getString(id))

    fun subTitle(text: String) = apply { subTitle = text }

    fun content(@StringRes id: Int) = apply { content = context.getString(id) }

    /** A negative button; null leaves the dialog without one. */
    fun negativeBtn(@StringRes id: Int?, click: () -> Unit = {}) = apply {
        negative = id?.let { context.getString(it) to click }
    }

    fun positiveBtn(@StringRes id: Int, click: () -> Unit = {}) = positiveBtn(context.getString(id), click)

    fun positiveBtn(text: String, click: () -> Unit = {}) = apply { positive = text to click }

    override fun initView() {
        mBinding.ivIcon.isVisible = icon != 0
        if (icon != 0) mBinding.ivIcon.setImageResource(icon)
        listOf(mBinding.tvTitle to title, mBinding.tvSubTitle to subTitle, mBinding.tvContent to content)
            .forEach { (view, text) ->
                view.text = text
                view.isVisible = text != null
            }
        listOf(mBinding.tvCancel to negative, mBinding.tvConfirm to positive).forEach { (view, button) ->
            view.isVisible = button != null
            view.text = button?.first
            view.setOnClickListener {
                dismiss()
                button?.second?.invoke()
            }
        }
    }

    companion object {
        fun create(context: Context) = BaseCommonDialog(context)
    }
}

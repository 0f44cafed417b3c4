/*
 * Collects dialog content in private fields through chained setters that each return the dialog,
 * and draws every field in initView. change calls initView again while the dialog is showing, so
 * later edits appear at once. The width given to BaseDialog is 80% of the screen width, rounded.
 */
package com.oblebex.rider.ui.dialog

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import com.oblebex.rider.base.BaseDialog
import com.oblebex.rider.databinding.DialogCommonBinding
import com.oblebex.rider.utils.ScreenUtil
import kotlin.math.roundToInt

/**
 * A message dialog built in steps: an icon, a title, a subtitle, a content text and up to two buttons (a null text
 * leaves a button out). A button dismisses the dialog, then runs its click action. Changes to a shown dialog show
 * at once.
 */
class BaseCommonDialog(context: Context) :
    BaseDialog<DialogCommonBinding>(context, dimWidth = (ScreenUtil.getScreenWidth(context) * 0.8f).roundToInt()) {

    @DrawableRes
    private var icon = 0
    private var title: CharSequence? = null
    private var subTitle: CharSequence? = null

    @StyleRes
    private var subTitleStyle = 0
    private var content: CharSequence? = null
    /**
     * Null leaves the button out. Otherwise the pair holds its label and its click action.
     */
    private var negative: Pair<CharSequence, () -> Unit>? = null
    private var positive: Pair<CharSequence, () -> Unit>? = null

    fun icon(@DrawableRes id: Int) = change { icon = id }

    fun title(@StringRes id: Int) = title(context.getString(id))

    fun title(text: String) = change { title = text }

    fun subTitle(@StringRes id: Int) = subTitle(context.getString(id))

    fun subTitle(text: String, @StyleRes style: Int = 0) = change {
        subTitle = text
        subTitleStyle = style
    }

    fun content(@StringRes id: Int) = change { content = context.getString(id) }

    fun negativeBtn(@StringRes id: Int, click: () -> Unit = {}) = negativeBtn(context.getString(id), click)

    /**
     * A null text clears the button together with its action.
     */
    fun negativeBtn(text: String?, click: () -> Unit = {}) = change { negative = text?.let { it to click } }

    fun positiveBtn(@StringRes id: Int, click: () -> Unit = {}) = positiveBtn(context.getString(id), click)

    fun positiveBtn(text: String?, click: () -> Unit = {}) = change { positive = text?.let { it to click } }

    private fun change(block: () -> Unit) = apply {
        block()
        // While the dialog is hidden, only the fields change, and they are drawn the next time
        // initView runs.
        if (isShowing) initView()
    }

    override fun initView() {
        mBinding.ivIcon.isVisible = icon != 0
        if (icon != 0) mBinding.ivIcon.setImageResource(icon)
        listOf(mBinding.tvTitle to title, mBinding.tvSubTitle to subTitle, mBinding.tvContent to content)
            .forEach { (view, text) ->
                view.text = text
                // Null hides the view, while an empty string still shows it.
                view.isVisible = text != null
            }
        // A style of 0 leaves the subtitle's current text appearance as it is.
        if (subTitleStyle != 0) TextViewCompat.setTextAppearance(mBinding.tvSubTitle, subTitleStyle)
        listOf(mBinding.tvCancel to negative, mBinding.tvConfirm to positive).forEach { (view, button) ->
            view.isVisible = button != null
            view.text = button?.first
            view.setOnClickListener {
                // Dismisses before running the action, so the action runs with this dialog already
                // closed.
                dismiss()
                button?.second?.invoke()
            }
        }
    }

    companion object {
        fun create(context: Context) = BaseCommonDialog(context)
    }
}

/*
 * Shows a bottom sheet with one non-cyclic wheel for choosing a string from dataList, plus a title
 * and an optional unit label. The wheel starts on initialVal. Complete passes the centred string
 * to resultListener. Cancel passes an empty string to cancelListener when one is set. After
 * layout, the label is shifted right past the width of the first item's text.
 */
package com.oblebex.rider.ui.dialog

import android.content.Context
import android.graphics.Paint
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.view.WheelView
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseDialog
import com.oblebex.rider.databinding.DialogSinglePickBinding
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.extensions.inVisible
import com.oblebex.rider.utils.ScreenUtil

/**
 * The dialog is as wide as the screen and as tall as its content, and it slides in from the
 * bottom; dataList must not be empty because the label positioning calls first().
 */
class SinglePickDialog(
    private val contextInfo: Context,
    private val title: String,
    private var label: String?,
    private val initialVal: String,
    private var dataList: ArrayList<String>,
    private var cancelListener: androidx.core.util.Consumer<String>? = null,
    private var resultListener: androidx.core.util.Consumer<String>
) : BaseDialog<DialogSinglePickBinding>(
    contextInfo,
    dimWidth = ScreenUtil.getScreenWidth(contextInfo),
    dimHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    gravity = Gravity.BOTTOM,
    animStyle = com.oblebex.rider.lib_sdk_base.R.style.SlideAnimation

) {

    /**
     * The wheel is non-cyclic and shows three rows; a white divider and two text colours set the
     * centre row apart from the outer ones.
     */
    private fun initWheelStyle(wheelView: WheelView) {
        wheelView.apply {
            setCyclic(false)
            setItemsVisibleCount(3)
            setTextColorCenter(this@SinglePickDialog.context.resources.getColor(R.color.color_1D2529))
            setTextSize(20f)
            setTextColorOut(this@SinglePickDialog.context.resources.getColor(R.color.font_gray))
            setDividerType(WheelView.DividerType.WRAP)
            setDividerColor(this@SinglePickDialog.context.resources.getColor(R.color.white))
        }
    }


    override fun initView() {
        super.initView()
        mBinding.run {
            tvTitle.text = title
            // A null or empty label hides tvLabel via inVisible rather than leaving empty text.
            if (label.isNullOrEmpty()) {
                tvLabel.inVisible()
            } else {
                tvLabel.text = label
            }
            wheel.setAdapter(ArrayWheelAdapter(dataList))
            // indexOf returns -1 when initialVal is not in dataList, and that value is passed to
            // the wheel unchanged.
            wheel.setCurrentItem(dataList.indexOf(initialVal))
            initWheelStyle(wheel)
            tvCancel.setOnClickListener(debounce(500L) {
                dismiss()
                cancelListener?.accept("")
            })
            // The result is read before dismiss, while the wheel still holds its position; cancel,
            // by contrast, dismisses before notifying.
            tvComplete.setOnClickListener(debounce(500L) {
                resultListener.accept(dataList[wheel.currentItem])
                dismiss()
            })
        }
        // Posted so the measurement runs after the current layout pass; the cast needs tvLabel's
        // parent to be a FrameLayout, and the paint uses 20 dp converted to pixels as its text
        // size.
        mBinding.wheel.post {
            val params = mBinding.tvLabel.layoutParams as FrameLayout.LayoutParams
            val f = mBinding.wheel.getTextWidth(Paint().apply {
                textSize = ScreenUtil.dp2FloatPx(context, 20f)
            }, dataList.first())
            // The label's start margin is the first item's text width plus 8 dp.
            params.marginStart = f + ScreenUtil.dp2px(context, 8f)
            mBinding.tvLabel.layoutParams = params
        }

    }

}

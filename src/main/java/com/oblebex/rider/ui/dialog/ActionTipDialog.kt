package com.oblebex.rider.ui.dialog

import android.content.Context

/** A question with two answers: [onLeft] for the left button, [onRight] for the right one. */
class ActionTipDialog(
    context: Context,
    title: String,
    tip: String,
    leftText: String,
    rightText: String,
    onLeft: () -> Unit,
    onRight: () -> Unit,
) {
    private val dialog = BaseCommonDialog.create(context).title(title).subTitle(tip)
        .negativeBtn(leftText, onLeft).positiveBtn(rightText, onRight)

    fun show() = dialog.show()
}

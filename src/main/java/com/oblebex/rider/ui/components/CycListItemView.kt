/*
 * Builds a settings row in code. The title is read once from the CycListItemView title attribute
 * and takes the spare width. A description, aligned to the end, is set by callers through desc.
 */
package com.oblebex.rider.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.oblebex.rider.R

/**
 * A row of a settings list: its title (the title attribute) and a description at the end.
 */
class CycListItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    private val descView = TextView(context).apply { gravity = Gravity.END }

    var desc: CharSequence?
        get() = descView.text
        set(value) {
            descView.text = value
        }

    init {
        gravity = Gravity.CENTER_VERTICAL
        // A missing attribute leaves the title null. use recycles the TypedArray afterwards.
        val title = context.obtainStyledAttributes(attrs, R.styleable.CycListItemView).use {
            it.getString(R.styleable.CycListItemView_title)
        }
        addView(TextView(context).apply { text = title }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(descView)
    }
}

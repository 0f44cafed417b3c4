/*
 * A top bar built in code, with a square back icon at the start, vertically centred, and a centred
 * 18sp title read from the layout's android:text. Clicks on the icon go to the callback given to
 * setOnBackIconClickListener.
 */
package com.oblebex.rider.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.oblebex.rider.R
import com.oblebex.rider.extensions.getDp

/**
 * A screen's top bar: a back icon and the title (android:text).
 */
class TitleToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val back = ImageView(context).apply {
        setImageResource(R.drawable.ic_back)
        contentDescription = context.getString(R.string.back)
        setPadding(12.getDp(), 12.getDp(), 12.getDp(), 12.getDp())
    }

    init {
        addView(back, LayoutParams(48.getDp(), 48.getDp(), Gravity.CENTER_VERTICAL))
        // android:text is the only attribute requested, hence index 0; when the layout does not
        // set it, the title is null and the TextView shows nothing.
        val title = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text)).use { it.getText(0) }
        addView(TextView(context).apply { text = title; textSize = 18f }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setOnBackIconClickListener(listener: () -> Unit) {
        // Each call replaces the listener set before.
        back.setOnClickListener { listener() }
    }
}

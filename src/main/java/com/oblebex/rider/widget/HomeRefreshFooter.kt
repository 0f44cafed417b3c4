/*
 * A SmartRefreshLayout load-more footer that shows only text. The refresh layout calls
 * onStartAnimator when loading starts, onFinish when it ends and setNoMoreData when the list is
 * complete. The noMoreData flag keeps the no-more text from being overwritten by the loading
 * texts.
 */
package com.oblebex.rider.widget

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.RelativeLayout
import android.widget.TextView
import com.oblebex.rider.R
import com.oblebex.rider.extensions.getDp
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.simple.SimpleComponent

/** The load-more footer of the road-book tab: says that more is loading, or that there is no more. */
class HomeRefreshFooter(context: Context) : SimpleComponent(context, null, 0), RefreshFooter {
    private val text = TextView(context).apply { setText(R.string.road_book_load_more) }
    private var noMoreData = false

    init {
        gravity = Gravity.CENTER
        addView(text, RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { addRule(CENTER_IN_PARENT) })
        minimumHeight = 48.getDp()
    }

    override fun onStartAnimator(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {
        // Skipped after setNoMoreData(true), so the no-more text stays while the layout keeps
        // calling this.
        if (!noMoreData) text.setText(R.string.road_book_loading_more)
    }

    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        if (!noMoreData) text.setText(R.string.road_book_load_more)
        return super.onFinish(refreshLayout, success)
    }

    /**
     * Sets the text straight away in both directions, so clearing the flag restores the load-more
     * prompt; returning true tells the layout that this footer handles the no-more state.
     */
    override fun setNoMoreData(noMoreData: Boolean): Boolean {
        this.noMoreData = noMoreData
        text.setText(if (noMoreData) R.string.road_book_no_more else R.string.road_book_load_more)
        return true
    }
}

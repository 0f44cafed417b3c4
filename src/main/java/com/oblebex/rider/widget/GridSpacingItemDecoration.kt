/*
 * Spaces grid cells: getItemOffsets gives each cell a right gap unless it ends its row, and always
 * a bottom gap; onDraw paints those gaps when a colour is set.
 */
package com.oblebex.rider.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Gaps between the cells of a grid of [spanCount] columns: [hSpacingPx] between columns, [vSpacingPx] between rows,
 * painted in [dividerColor] when one is given.
 */
class GridSpacingItemDecoration(
    private val spanCount: Int,
    private val hSpacingPx: Int,
    private val vSpacingPx: Int,
    @ColorInt private val dividerColor: Int = 0,
) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { color = dividerColor }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val params = view.layoutParams as? GridLayoutManager.LayoutParams
        // Outside a GridLayoutManager, the column comes from the adapter position on the
        // assumption of one span per cell, so position 7 in 3 columns is column 1.
        val spanIndex = params?.spanIndex ?: (parent.getChildAdapterPosition(view) % spanCount)
        val spanSize = params?.spanSize ?: 1
        // A cell ends its row when spanIndex plus spanSize reaches spanCount; with 3 columns,
        // column 2 of size 1 gets no right gap.
        outRect.right = if (spanIndex + spanSize < spanCount) hSpacingPx else 0
        outRect.bottom = vSpacingPx
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // A colour of 0 skips drawing, but the offsets still leave the gaps.
        if (dividerColor == 0) return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val right = child.right.toFloat()
            val bottom = child.bottom.toFloat()
            canvas.drawRect(right, child.top.toFloat(), right + hSpacingPx, bottom + vSpacingPx, paint)
            canvas.drawRect(child.left.toFloat(), bottom, right, bottom + vSpacingPx, paint)
        }
    }
}

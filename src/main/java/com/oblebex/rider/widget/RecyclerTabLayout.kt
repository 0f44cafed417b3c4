/*
 * Builds a horizontal RecyclerView of tabs that mirrors a ViewPager2. setUpWithViewPager takes the
 * pager's adapter as the TabBinder, creates and binds one tab per page, and rebinds all tabs on
 * each page change so the selection follows currentItem.
 */
package com.oblebex.rider.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

/**
 * A strip of tabs for the pages of a ViewPager2, drawn by the pager's adapter (a [TabBinder]); a tap shows its
 * page and the current page's tab is selected.
 */
class RecyclerTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    interface TabBinder {
        fun onBindTab(tabView: View, position: Int)
        fun onCreateTabView(container: ViewGroup): View
    }

    private class TabHolder(view: View) : ViewHolder(view)

    init {
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
    }

    fun setUpWithViewPager(pager: ViewPager2) {
        // The pager's adapter must already be set and must implement TabBinder, or this cast
        // throws.
        val binder = pager.adapter as TabBinder
        // Read on every call, so the tab count follows the pager adapter's current item count.
        val count = { pager.adapter?.itemCount ?: 0 }
        adapter = object : Adapter<TabHolder>() {
            override fun getItemCount() = count()

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TabHolder(binder.onCreateTabView(parent))

            override fun onBindViewHolder(holder: TabHolder, position: Int) {
                binder.onBindTab(holder.itemView, position)
                holder.itemView.isSelected = position == pager.currentItem
                // bindingAdapterPosition is read at click time, so a recycled holder opens the
                // page it currently shows.
                holder.itemView.setOnClickListener { pager.currentItem = holder.bindingAdapterPosition }
            }
        }
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Rebinding every tab clears the old selection and marks the new one.
                adapter?.notifyDataSetChanged()
                smoothScrollToPosition(position)
            }
        })
    }
}

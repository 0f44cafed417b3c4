/*
 * Shows a bottom dialog with a four-column grid of page layouts and reports the one the user
 * confirms. initView wires the close and confirm buttons, fills the adapter from initLayoutItems
 * and then attaches the grid. Every layout item shares one selection flag set, held in mDataList.
 * A tap clears every flag, marks the tapped item and stores it in layoutItem. Confirm closes the
 * dialog and passes layoutItem to onLayoutSelect, which happens only after some item has been
 * tapped.
 */
package com.oblebex.rider.ui.dialog

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup

import androidx.core.util.Consumer
import androidx.recyclerview.widget.GridLayoutManager

import com.oblebex.rider.R
import com.oblebex.rider.base.BaseDialog
import com.oblebex.rider.base.list.ItemBindingBinder
import com.oblebex.rider.databinding.DialogSelectPageLayoutBinding
import com.oblebex.rider.databinding.ItemPageConfigLayoutBinding
import com.oblebex.rider.entity.pageconfig.M5LayoutItem
import com.oblebex.rider.entity.pageconfig.M5PageConfig
import com.oblebex.rider.entity.pageconfig.WrappedPageGroupConfig
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.extensions.dp
import com.oblebex.rider.extensions.enableAlpha
import com.oblebex.rider.repo.BleConfig
import com.oblebex.rider.widget.GridSpacingItemDecoration
import com.drakeet.multitype.MultiTypeAdapter

/**
 * Full-width dialog, 412 dp high, anchored to the bottom; m5EditPageType picks which layout starts
 * highlighted and data is the set of existing page groups.
 */
class SelectPageLayoutDialog(
    context: Context,
    private val m5EditPageType: Int,
    private val data: List<WrappedPageGroupConfig>,
    private val onLayoutSelect: Consumer<M5LayoutItem>
) : BaseDialog<DialogSelectPageLayoutBinding>(
    context,
    dimWidth = ViewGroup.LayoutParams.MATCH_PARENT,
    dimHeight = dp(412, context),
    gravity = Gravity.BOTTOM
) {

    /**
     * The adapter's items are the same mDataList instance, so flipping isSelected in place
     * followed by notifyDataSetChanged is enough to redraw the grid.
     */
    private val mAdapter by lazy { MultiTypeAdapter() }

    /**
     * Backing list for the grid; refilled, not replaced, by initAdapter.
     */
    private val mDataList = ArrayList<M5LayoutItem>()

    /**
     * Item chosen by the last enabled tap; stays null when the user only sees the preselected
     * item, so confirm then reports nothing.
     */
    private var layoutItem : M5LayoutItem? = null

    /**
     * Builds a fresh list of twelve layouts, each with its page type and a default page-id list
     * cut to the layout's slot count. It marks the entry whose type equals m5EditPageType as
     * selected.
     */
    private fun initLayoutItems(): List<M5LayoutItem> {
        val defaultPageIds = M5PageConfig.DEFAULT_IDS
        // the lap layout is only offered while no lap page group exists
        val isLapPageFirst = !data.any { it.pageType == 12 }
        // Each layout gets its own new mutable list, so editing one item's pageIds never affects
        // another. take(n) returns the whole DEFAULT_IDS when it holds fewer than n ids.
        val layouts = listOf(
            M5LayoutItem(
                m5EditPageType = 3,
                name = "3A",
                selectedResId = R.drawable.page_3a_selected,
                unSelectedResId = R.drawable.page_3a_unselected,
                pageConfigData = WrappedPageGroupConfig(
                    pageType = 3,
                    pageIds = defaultPageIds.take(3).toMutableList()
                )
            ),
            M5LayoutItem(
                m5EditPageType = 23,
                name = "3B",
                selectedResId = R.drawable.page_3b_selected,
                unSelectedResId = R.drawable.page_3b_unselected,
                pageConfigData = WrappedPageGroupConfig(
                    pageType = 23,
                    pageIds = defaultPageIds.take(3).toMutableList()
                )
            ),
            M5LayoutItem(
                m5EditPageType = 5,
                name = "5A",
                selectedResId = R.drawable.page_5a_selected,
                unSelectedResId = R.drawable.page_5a_unselected,
                pageConfigData = WrappedPageGroupConfig(
                    pageType = 5,
                    pageIds = defaultPageIds.take(5).toMutableList()
                )
            ),
            M5LayoutItem(
                m5EditPageType = 25,
                name = "5B",
                selectedResId = R.drawable.page_5b_selected,
                unSelectedResId = R.drawable.page_5b_unselected,
                pageConfigData = WrappedPageGroupConfig(
                    pageType = 25,
                    pageIds = defaultPageIds.take(5).toMutableList()
                )
            ),
            M5LayoutItem(
                m5EditPageType = 35,
                name = "5C",
                selectedResId = R.drawable.page_5c_selected,
                unSelectedResId = R.drawable.page_5c_unselected,
                pageConfigData = WrappedPageGroupConfig(
                    pageType = 35,
                    pageIds = defaultPageIds.take(5).toMutableList()
                )
            ),
            M5LayoutItem(
                m5EditPageType = 6,
                name = "6A",
                selectedResId = R.drawable.page_6a_selected,
                unSelectedResId = R.drawable.page_6a_unselected,
                pageConfigData = WrappedPageGroupConfig(
                    pageType = 6,
                    pageIds = defaultPageIds.take(6).toMutableList()
                )
            ),
            M5LayoutItem(
                m5EditPageType = 7,
                name = "7A",
                selectedResId = R.drawable.page_7a_selected,
                unSelectedResId = R.drawable.page_7a_unselected,
                pageConfigData = WrappedPageGroupConfig(
                    pageType = 7,
                    pageIds = defaultPageIds.take(7).toMutableList()
                )
            ),
            M5LayoutItem(
                m5EditPageType = 27,
                name = "7B",
                selectedResId = R.drawable.page_7b_selected,
                unSelectedResId = R.drawable.page_7b_unselected,
                pageConfigData = WrappedPageGroupConfig(
                    pageType = 27,
                    pageIds = defaultPageIds.take(7).toMutableList()
                )
            ),
            M5LayoutItem(
                m5EditPageType = 8,
                name = "8A",
                selectedResId = R.drawable.page_8a_selected,
                unSelectedResId = R.drawable.page_8a_unselected,
                pageConfigData = WrappedPageGroupConfig(
                    pageType = 8,
                    pageIds = defaultPageIds.take(8).toMutableList()
                )
            ),
            M5LayoutItem(
                m5EditPageType = 9,
                name = "9A",
                selectedResId = R.drawable.page_9a_selected,
                unSelectedResId = R.drawable.page_9a_unselected,
                pageConfigData = WrappedPageGroupConfig(
                    pageType = 9,
                    pageIds = defaultPageIds.take(9).toMutableList()
                )
            ),
            M5LayoutItem(
                m5EditPageType = 10,
                name = "10A",
                selectedResId = R.drawable.page_10a_selected,
                unSelectedResId = R.drawable.page_10a_unselected,
                pageConfigData = WrappedPageGroupConfig(
                    pageType = 10,
                    pageIds = defaultPageIds.take(10).toMutableList()
                )
            ),
            M5LayoutItem(
                m5EditPageType = 12,
                name = "Lap",
                selectedResId = R.drawable.page_lap_selected,
                unSelectedResId = R.drawable.page_lap_unselected,
                pageConfigData = WrappedPageGroupConfig(
                    pageType = 12,
                    pageIds = defaultPageIds.take(4).toMutableList().apply {
                        // The lap command id goes in front of the first four default ids, giving
                        // five ids with LAP_CMD_ID at index 0.
                        add(0, BleConfig.LAP_CMD_ID)
                    }
                ),
                isEnable = isLapPageFirst
            )
        )
        // The types in the list are distinct, so at most one item is preselected; an unmatched
        // type leaves all unselected. A preselected Lap item that is disabled still draws its
        // unselected icon.
        layouts.firstOrNull { it.m5EditPageType == m5EditPageType }?.let {
            it.isSelected = true
        }
        return layouts
    }

    /**
     * Buttons are wired first, then the adapter is registered and filled before the RecyclerView
     * is given it.
     */
    override fun initView() {
        initEvent()
        initAdapter()
        initRecyclerView()
    }

    private fun initRecyclerView() {
        mBinding.recyclerView.run {
            adapter = mAdapter
            layoutManager = GridLayoutManager(context, 4)
            // The decoration gets the same span count, 4, as the layout manager, plus two spacings
            // converted from dp.
            addItemDecoration(GridSpacingItemDecoration(4, dp(30,context), dp(19,context)))
        }
    }

    private fun initEvent() {
        mBinding.ivClose.setOnClickListener {
            dismiss()
        }
        // The dialog is dismissed before the callback runs, and the callback is skipped while
        // layoutItem is null.
        mBinding.btnConfirm.setOnClickListener {
            dismiss()
            layoutItem?.let {
                onLayoutSelect.accept(it)
            }
        }
    }

    /**
     * Registers a binder that draws each layout tile and handles taps, then loads the items and
     * sets confirm's alpha from the initial selection.
     */
    private fun initAdapter() {
        mAdapter.register(M5LayoutItem::class.java, ItemBindingBinder(
            ItemPageConfigLayoutBinding::inflate,
            { binding, data ->
                binding.tvTitle.text = data.name
                // A disabled item always shows its unselected icon; an enabled one shows the
                // selected icon only while isSelected is true.
                val selectIconResId = if (data.isEnable) if (data.isSelected) data.selectedResId else data.unSelectedResId else data.unSelectedResId
                binding.tvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, selectIconResId, 0, 0)
                binding.tvTitle.enableAlpha(data.isEnable)
                // Taps on the same tile within 500 ms are collapsed by debounce, and taps on
                // disabled tiles are ignored.
                binding.tvTitle.setOnClickListener(debounce(500L) {
                    if (!data.isEnable) return@debounce
                    // Clearing every flag first keeps a single selection; the whole list is
                    // redrawn because the previously selected position is not tracked.
                    mDataList.forEach {
                        it.isSelected = false
                    }
                    data.isSelected = true
                    layoutItem = data
                    mAdapter.notifyDataSetChanged()
                    val hasSelected = mDataList.any { it.isSelected }
                    mBinding.btnConfirm.enableAlpha(hasSelected)
                })
            },
            null
        )
        )
        // Clearing first keeps the list from holding duplicate layouts if this runs again.
        mDataList.clear()
        mDataList.addAll(initLayoutItems())
        mAdapter.items = mDataList
        val hasSelected = mDataList.any { it.isSelected }
        mBinding.btnConfirm.enableAlpha(hasSelected)
    }

}

/*
 * Base activity that shows a tabbed, pull-to-refresh pager of items of type T. Subclasses supply
 * data loading, a fragment per item and the tab label. onCreate wires the events first, then shows
 * a loading dialog and calls initData. Each refresh calls initData again. PagerAdapter turns each
 * (item, count) pair into a fragment and a tab view, using the item's hashCode as its stable id.
 */
package com.oblebex.rider.ui.device.base

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.addCallback
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.oblebex.rider.base.ListFragment
import com.oblebex.rider.databinding.ActivityDeviceRouteSegmentBinding
import com.oblebex.rider.extensions.getDp
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.widget.RecyclerTabLayout
import com.oblebex.rider.widget.RefreshLottieHeader

abstract class PagerActivity<T> : AbsDeviceActivity<ActivityDeviceRouteSegmentBinding>() {
    /**
     * Starts null, and nothing in this class assigns it.
     */
    var pagerAdapter: PagerAdapter? = null
    override fun createBinding(): ActivityDeviceRouteSegmentBinding =
        ActivityDeviceRouteSegmentBinding.inflate(layoutInflater)

    override fun initView(rootView: View, savedInstanceState: Bundle?) {

    }

    /**
     * Overrides must call super, or the refresh header, the refresh listener and the back handling
     * are lost.
     */
    @CallSuper
    open fun initEvent() {
        mBinding.smartRefreshLayout.setRefreshHeader(RefreshLottieHeader(this))
        mBinding.toolbar.setOnBackIconClickListener { handleOnBackPressed() }
        mBinding.smartRefreshLayout.setOnRefreshListener {
            initData()
        }
        // Both the system back action and the toolbar back icon go through handleOnBackPressed, so
        // overriding it changes both.
        onBackPressedDispatcher.addCallback(this) {
            handleOnBackPressed()
        }
    }

    open fun handleOnBackPressed() = finish()

    abstract fun initData()

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Events are wired before the first load, so the refresh listener exists by the time data
        // arrives.
        initEvent()
        showCyclingLoadingDialog()
        initData()
    }

    inner class PagerAdapter(
        activity: FragmentActivity,
        var items: List<Pair<T, Int>>
    ) : FragmentStateAdapter(activity),
        RecyclerTabLayout.TabBinder {
        override fun getItemCount(): Int = items.size

        override fun createFragment(position: Int): Fragment {
            return createFragment(items[position].first)
        }

        /**
         * containsItem and getItemId both use hashCode, which lets FragmentStateAdapter keep or
         * drop fragments when items is replaced. For example, an item hashing to 42 gets id 42L,
         * and if no new item hashes to 42 its fragment is removed. Items with equal hashes share
         * an id.
         */
        override fun containsItem(itemId: Long): Boolean {
            return items.find { it.first.hashCode().toLong() == itemId } != null
        }

        override fun getItemId(position: Int): Long {
            return items[position].first.hashCode().toLong()
        }

        override fun onBindTab(tabView: View, position: Int) {
            // The cast relies on every tab view having come from onCreateTabView.
            val itemView = tabView as TabItemView
            val tab = items[position]
            itemView.setName(getTabText(tab.first))
            itemView.setCount(tab.second)
        }

        override fun onCreateTabView(container: ViewGroup): View {
            return TabItemView(container.context)
        }
    }

    abstract fun createFragment(t: T): ListFragment

    abstract fun getTabText(t: T): String

    class TabItemView(
        context: Context
    ) : LinearLayout(context) {
        private val tvName: TextView
        private val tvCount: TextView

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            // The tab has 14dp of side padding and a fixed height of 28dp, and its width wraps the
            // content.
            val sidePadding = 14.getDp()
            setBackgroundResource(R.drawable.bg_device_route_segment_tab)
            setPadding(sidePadding, 0, sidePadding, 0)
            layoutParams =
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 28.getDp())
            // The layout is attached into this LinearLayout, so the findViewById calls below find
            // its children.
            LayoutInflater.from(context).inflate(R.layout.item_device_route_segment_tab, this, true)
            tvName = findViewById(com.oblebex.rider.R.id.tv_name)
            tvCount = findViewById(com.oblebex.rider.R.id.tv_count)
        }

        fun setCount(count: Int) {
            tvCount.text = count.toString()
        }

        fun setName(name: String) {
            tvName.text = name
        }

        /**
         * A selected tab shows a white name and a white_50 count. An unselected tab uses text_h1
         * and text_h3.
         */
        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            tvName.setTextColor(
                context.getColor(
                    if (selected) com.oblebex.rider.R.color.white
                    else R.color.text_h1
                )
            )
            tvCount.setTextColor(
                context.getColor(
                    if (selected) R.color.white_50
                    else R.color.text_h3
                )
            )
        }
    }
}

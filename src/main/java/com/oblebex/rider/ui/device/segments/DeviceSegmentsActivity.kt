/*
 * Shows one tab per SegmentType, each listing names read from that kind's list file on the
 * connected bike computer. initData reads every kind in turn, then builds the pager with each
 * kind's count and selects the kind passed as an extra. It then ends the refresh and loading
 * indicators. Fragments made later by createFragment take their names from the same map.
 */
package com.oblebex.rider.ui.device.segments

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.oblebex.rider.R
import com.oblebex.rider.base.ListFragment
import com.oblebex.rider.model.SegmentType
import com.oblebex.rider.ui.device.base.PagerActivity
import com.oblebex.rider.utils.FileReadHelper
import kotlinx.coroutines.launch
import java.io.File

/**
 * The device's routes and stages, a tab each (the list each kind keeps on the device, `<kind>/list.txt`), opened
 * on the kind asked for.
 */
class DeviceSegmentsActivity : PagerActivity<SegmentType>() {

    class Launcher(private val type: SegmentType) {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, DeviceSegmentsActivity::class.java).putExtra(KEY_TYPE, type.name))
        }
    }

    private val names = mutableMapOf<SegmentType, List<String>>()

    override fun initData() {
        // With no connected bike computer, initData returns without building the pager.
        val device = globalViewModel.connectedBikeComputer ?: return
        lifecycleScope.launch {
            SegmentType.entries.forEach { type ->
                names[type] = runCatching {
                    val (path, empty) = FileReadHelper.readFile(type.name.lowercase(), LIST_FILE, device)
                    if (empty) emptyList() else File(path).readLines().filter { it.isNotBlank() }
                }.getOrDefault(emptyList())
            }
            // names[it]!! holds because the loop above set every kind.
            val adapter = PagerAdapter(this@DeviceSegmentsActivity, SegmentType.entries.map { it to names[it]!!.size })
            pagerAdapter = adapter
            mBinding.viewPager.adapter = adapter
            mBinding.tabLayout.setUpWithViewPager(mBinding.viewPager)
            // The extra must hold a SegmentType name. false switches tabs without animation.
            mBinding.viewPager.setCurrentItem(SegmentType.valueOf(intent.getStringExtra(KEY_TYPE)!!).ordinal, false)
            mBinding.smartRefreshLayout.finishRefresh()
            hideCyclingLoadingDialog()
        }
    }

    override fun createFragment(t: SegmentType): ListFragment = ListFragment.newInstance(names[t].orEmpty())

    override fun getTabText(t: SegmentType): String =
        getString(if (t == SegmentType.ROUTE) R.string.segment_routes else R.string.segment_stages)

    companion object {
        private const val KEY_TYPE = "segment_type"
        private const val LIST_FILE = "list.txt"

        fun launcher(type: SegmentType) = Launcher(type)
    }
}

/*
 * Hosts three tabs in one container. Each tab's fragment is made on first use, kept under the tag
 * "tab" plus its index, and hidden rather than removed when another tab is picked. The device tab
 * depends on a stored connected device: with none it shows the search, otherwise it first puts the
 * device into the application-wide GlobalViewModel. onDeviceBound drops the cached device tab, so
 * the next selection builds it again.
 */
package com.oblebex.rider.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.fragment.app.commitNow
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseBindingActivity
import com.oblebex.rider.databinding.ActivityMainBinding
import com.oblebex.rider.entity.Device
import com.oblebex.rider.model.GlobalViewModel
import com.oblebex.rider.ui.fragment.DeviceDetailFragment
import com.oblebex.rider.ui.fragment.DeviceSearchFragment
import com.oblebex.rider.ui.fragment.RoadBookFragment
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.PreferenceUtil

/**
 * The main screen: the device, road-book and account tabs, each showing its fragment.
 */
@Route(path = "/main/activity")
class MainActivity : BaseBindingActivity<ActivityMainBinding>() {

    /**
     * The list order fixes each tab's index and tag. A factory runs only when its tag finds no
     * fragment. The account fragment comes from an ARouter route and is cast, so that route must
     * give a Fragment.
     */
    private val tabs: List<Pair<View, () -> Fragment>> by lazy {
        listOf(
            mBinding.tabDevice to ::deviceTab,
            mBinding.tabRoadBook to { RoadBookFragment.newInstance() },
            mBinding.tabAccount to { ARouter.getInstance().build("/account/settings/fragment").navigation() as Fragment },
        )
    }

    override fun initView(rootView: View, savedInstanceState: Bundle?) {
        tabs.forEachIndexed { index, (tab, _) -> tab.setOnClickListener { selectTab(index) } }
        selectTab(0)
    }

    /** Shows the fragment of one tab, creating it on first use, and hides the others. */
    fun selectTab(index: Int) {
        tabs.forEachIndexed { i, (tab, _) -> tab.isSelected = i == index }
        // Index 2 gives "tab2". Looking a tab up by tag lets a fragment the manager already holds
        // be shown again instead of added twice.
        val tag = TAB_TAG + index
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        supportFragmentManager.commit {
            // Hides every other fragment the manager holds, not only tabs. The chosen one is added
            // or shown in the same transaction.
            supportFragmentManager.fragments.filter { it != fragment }.forEach { hide(it) }
            if (fragment == null) add(R.id.main_container, tabs[index].second(), tag) else show(fragment)
        }
    }

    /** The bound device's screen (its device restored from the settings), or the device search while none is bound. */
    private fun deviceTab(): Fragment {
        val stored = PreferenceUtil.getString(this, Constant.CONNECTED_DEVICE)
        if (stored.isNullOrBlank()) return DeviceSearchFragment()
        val globalViewModel = ViewModelProvider(application as ViewModelStoreOwner)[GlobalViewModel::class.java]
        // The stored JSON is used only while the global device is empty, so a device object
        // already held is not replaced.
        if (globalViewModel.mStopWatchDevice.value == null) {
            globalViewModel.mStopWatchDevice.value = Gson().fromJson(stored, Device::class.java)
        }
        return DeviceDetailFragment.newInstance()
    }

    /** Shows the device screen in place of the search once a device is bound. */
    fun onDeviceBound() {
        // commitNow removes the old tab at once, so selectTab finds no fragment under the tag and
        // calls deviceTab again.
        supportFragmentManager.findFragmentByTag(TAB_TAG + 0)?.let { supportFragmentManager.commitNow { remove(it) } }
        selectTab(0)
    }

    companion object {
        private const val TAB_TAG = "tab"

        fun startActivity(activity: AppCompatActivity) {
            activity.startActivity(Intent(activity, MainActivity::class.java))
        }
    }
}

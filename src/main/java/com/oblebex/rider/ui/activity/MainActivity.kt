package com.oblebex.rider.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseBindingActivity
import com.oblebex.rider.databinding.ActivityMainBinding
import com.oblebex.rider.ui.fragment.DeviceSearchFragment

/**
 * The main screen: the device, road-book and account tabs, each showing its fragment.
 */
@Route(path = "/main/activity")
class MainActivity : BaseBindingActivity<ActivityMainBinding>() {

    private val tabs: List<Pair<View, () -> Fragment>> by lazy {
        listOf(
            mBinding.tabDevice to { DeviceSearchFragment() },
            mBinding.tabRoadBook to { Fragment() },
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
        val tag = TAB_TAG + index
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        supportFragmentManager.commit {
            supportFragmentManager.fragments.filter { it != fragment }.forEach { hide(it) }
            if (fragment == null) add(R.id.main_container, tabs[index].second(), tag) else show(fragment)
        }
    }

    companion object {
        private const val TAB_TAG = "tab"

        fun startActivity(activity: AppCompatActivity) {
            activity.startActivity(Intent(activity, MainActivity::class.java))
        }
    }
}

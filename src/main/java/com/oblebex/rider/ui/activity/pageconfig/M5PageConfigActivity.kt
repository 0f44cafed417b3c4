/*
 * Edits one M5 data page, chosen by a page kind and an index passed as extras. On start it reads
 * the whole page configuration through M5PageConfigViewModel and keeps this kind's pages. It then
 * shows the chosen page in M5PageConfigFragment, and the layout button is shown only after that
 * read succeeds. A layout picked in the dialog is sent to the device, and only an acknowledgement
 * updates the local list and redraws the page.
 */
package com.oblebex.rider.ui.activity.pageconfig

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.core.util.Consumer
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope
import com.oblebex.rider.R
import com.oblebex.rider.databinding.ActivityPageConfigBinding
import com.oblebex.rider.entity.pageconfig.M5PageConfigType
import com.oblebex.rider.entity.pageconfig.WrappedPageGroupConfig
import com.oblebex.rider.extensions.visible
import com.oblebex.rider.model.GlobalValue
import com.oblebex.rider.model.M5PageConfigViewModel
import com.oblebex.rider.repo.BleConfig
import com.oblebex.rider.ui.device.base.AbsDeviceActivity
import com.oblebex.rider.ui.dialog.SelectPageLayoutDialog
import com.oblebex.rider.ui.fragment.M5PageConfigFragment
import com.oblebex.rider.utils.LocalUtil
import com.oblebex.rider.utils.ToastUtil
import kotlinx.coroutines.launch

/** One of the M5's data pages: its cells (M5PageConfigFragment), and its layout changed from the title bar. */
class M5PageConfigActivity : AbsDeviceActivity<ActivityPageConfigBinding>() {
    private val viewModel: M5PageConfigViewModel by viewModels()
    /**
     * The extra must hold an M5PageConfigType name. A missing extra throws at first use, and an
     * unknown name throws from valueOf.
     */
    private val type by lazy { M5PageConfigType.valueOf(intent.getStringExtra(KEY_TYPE)!!) }
    private val index by lazy { intent.getIntExtra(KEY_INDEX, 0) }
    /**
     * Empty until the read finishes. Showing a page needs index to be inside this list, or
     * pages[index] throws.
     */
    private var pages = listOf<WrappedPageGroupConfig>()

    /** The page shown, as the device names it: its kind and its place among the pages of that kind. */
    fun getCurrentPagePair(): Pair<Int, Int> = type.ordinal to index

    override fun createBinding() = ActivityPageConfigBinding.inflate(layoutInflater)

    override fun initView(rootView: View, savedInstanceState: Bundle?) {
        mBinding.returnId.setOnClickListener { finish() }
        mBinding.titleText.text = M5PageConfigMenuActivity.pageName(this, type, index)
        mBinding.tvAction.setOnClickListener {
            SelectPageLayoutDialog(this, pages[index].pageType, pages, Consumer { changeLayout(it.pageConfigData) }).show()
        }
        lifecycleScope.launch {
            // A failed read shows a failure toast and leaves the coroutine. The button is then not
            // made visible and no page is shown.
            pages = runCatching { viewModel.readPageConfig().pages[type.name].orEmpty() }
                .getOrElse { return@launch ToastUtil.showShortFail(getString(R.string.code_unknown)) }
            mBinding.tvAction.visible()
            showPage()
        }
    }

    private fun showPage() = supportFragmentManager.commit {
        // replace keeps a single fragment in the container across layout changes. The last
        // argument is true when unitType is 0.
        replace(R.id.container, M5PageConfigFragment.newInstance(type, pages[index], LocalUtil.isChinese(), GlobalValue.unitType == 0))
    }

    private fun changeLayout(config: WrappedPageGroupConfig) = lifecycleScope.launch {
        showLoadingDialog()
        // A thrown error gives null and ends at the same failure toast as a non-ACK status. The
        // loading dialog is hidden in both cases.
        val status = runCatching { viewModel.setLayout(type.ordinal, index, config) }.getOrNull()
        hideLoadingDialog()
        if (status != BleConfig.OP_CODE_ACK) return@launch ToastUtil.showShortFail(getString(R.string.code_unknown))
        // The new config keeps the old page's id, so only its layout changes. pages is replaced by
        // a changed copy instead of being edited in place.
        pages = pages.toMutableList().also { it[index] = config.copy(id = pages[index].id) }
        showPage()
    }

    companion object {
        private const val KEY_TYPE = "type"
        private const val KEY_INDEX = "index"

        fun startActivity(activity: Activity, type: M5PageConfigType, index: Int) {
            activity.startActivity(
                Intent(activity, M5PageConfigActivity::class.java).putExtra(KEY_TYPE, type.name).putExtra(KEY_INDEX, index),
            )
        }
    }
}

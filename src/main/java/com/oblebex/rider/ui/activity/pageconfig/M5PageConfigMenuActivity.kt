/*
 * Lists the M5's data pages as read from the device, one row per page, kind by kind in
 * M5PageConfigType order. Each row opens M5PageConfigActivity for its kind and index. The list is
 * read again on every onResume, so layout changes made on a page screen appear on return.
 */
package com.oblebex.rider.ui.activity.pageconfig

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.oblebex.rider.R
import com.oblebex.rider.databinding.ActivityPageConfigBinding
import com.oblebex.rider.entity.pageconfig.M5PageConfigType
import com.oblebex.rider.extensions.dp
import com.oblebex.rider.model.M5PageConfigViewModel
import com.oblebex.rider.ui.device.base.AbsDeviceActivity
import com.oblebex.rider.utils.ToastUtil
import kotlinx.coroutines.launch

/** The M5's data pages, as the device keeps them, each opening its page (read again on every return). */
class M5PageConfigMenuActivity : AbsDeviceActivity<ActivityPageConfigBinding>() {
    private val viewModel: M5PageConfigViewModel by viewModels()

    override fun createBinding() = ActivityPageConfigBinding.inflate(layoutInflater)

    override fun initView(rootView: View, savedInstanceState: Bundle?) {
        mBinding.returnId.setOnClickListener { finish() }
        // The activity's own title, not a page name.
        mBinding.titleText.text = title
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            // On a failed read, the rows already shown stay and a failure toast appears.
            val config = runCatching { viewModel.readPageConfig() }
                .getOrElse { return@launch ToastUtil.showShortFail(getString(R.string.code_unknown)) }
            // Clearing first keeps a repeated resume from adding duplicate rows.
            mBinding.pageList.removeAllViews()
            // A kind missing from the map adds no rows. Two pages of a kind give indices 0 and 1,
            // labelled page 1 and page 2.
            M5PageConfigType.entries.forEach { type ->
                config.pages[type.name].orEmpty().indices.forEach { index ->
                    mBinding.pageList.addView(TextView(this@M5PageConfigMenuActivity).apply {
                        text = pageName(this@M5PageConfigMenuActivity, type, index)
                        gravity = Gravity.CENTER_VERTICAL
                        minHeight = 56.dp(context)
                        setPadding(16.dp(context), 0, 16.dp(context), 0)
                        setOnClickListener { M5PageConfigActivity.startActivity(this@M5PageConfigMenuActivity, type, index) }
                    })
                }
            }
        }
    }

    companion object {
        fun startActivity(activity: Activity) {
            activity.startActivity(Intent(activity, M5PageConfigMenuActivity::class.java))
        }

        /** "Ride page 2", "Workout page 1"… */
        fun pageName(activity: Activity, type: M5PageConfigType, index: Int): String =
            activity.getString(if (type == M5PageConfigType.STAGE) R.string.page_config_stage_page else R.string.page_config_ride_page, index + 1)
    }
}

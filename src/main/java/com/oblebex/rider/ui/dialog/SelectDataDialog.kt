package com.oblebex.rider.ui.dialog

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseDialog
import com.oblebex.rider.databinding.DialogSelectDataBinding
import com.oblebex.rider.entity.pageconfig.M5ConfigItemBase
import com.oblebex.rider.entity.pageconfig.M5ConfigParent
import com.oblebex.rider.extensions.dp
import com.oblebex.rider.repo.BleConfig

/**
 * The data fields a cell of a [pageType] page can show, group by group, the cell's own marked; a tap hands the
 * field's id to [onSelect]. A staged workout's fields are offered only in the workout slot of a workout page.
 */
class SelectDataDialog(
    context: Context,
    pageType: Int,
    private val isStagedWorkout: Boolean,
    private val isChinese: Boolean,
    private val isStage: Boolean,
    private val configList: List<M5ConfigParent>,
    private val item: M5ConfigItemBase,
    private val onSelect: (Int) -> Unit,
) : BaseDialog<DialogSelectDataBinding>(context, dimWidth = ViewGroup.LayoutParams.MATCH_PARENT) {

    override fun initView() {
        val workoutSlot = isStage && isStagedWorkout
        configList.flatMap { it.children }
            .filter { (it.cmdId in BleConfig.STAGE_CONFIG) == workoutSlot }
            .forEach { child ->
                val title = if (isChinese) child.title else child.titleEn
                mBinding.dataList.addView(TextView(context).apply {
                    text = if (child.cmdId == item.childId) "✓ $title" else title
                    setTextColor(context.getColor(R.color.text_h1))
                    minHeight = 44.dp(context)
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    setOnClickListener {
                        dismiss()
                        onSelect(child.cmdId)
                    }
                })
            }
    }
}

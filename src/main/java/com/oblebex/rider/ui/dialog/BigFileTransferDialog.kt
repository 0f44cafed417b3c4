/*
 * Asks how to transfer a large file, offering close, Wi-Fi or BLE, and shows wifiTitle on the
 * Wi-Fi option. Each choice is a click wrapped in debounce(500L) that dismisses the dialog and
 * then calls its own Consumer with true.
 */
package com.oblebex.rider.ui.dialog

import android.content.Context
import androidx.core.util.Consumer
import com.oblebex.rider.base.BaseDialog
import com.oblebex.rider.databinding.DialogBigileTransferBinding
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.utils.ScreenUtil
import kotlin.math.roundToInt

/**
 * roundToInt applies to 1.0 alone and gives 1, so dimWidth is simply the screen width reported by
 * ScreenUtil.
 */
class BigFileTransferDialog(
    context: Context,
    var wifiTitle: String,
    var cancelAction: Consumer<Boolean>,
    var wifiAction: Consumer<Boolean>,
    var bleAction: Consumer<Boolean>
) : BaseDialog<DialogBigileTransferBinding>(
    context,
    dimWidth = ScreenUtil.getScreenWidth(context) * 1.0.roundToInt()
) {

    override fun initView() {
        super.initView()
        val closeClick = debounce(500L) {
            dismiss()
            cancelAction.accept(true)
        }
        mBinding.ivClose.setOnClickListener { closeClick(it) }

        mBinding.tvWifi.text = wifiTitle

        val wifiClick = debounce(500L) {
            dismiss()
            wifiAction.accept(true)
        }
        mBinding.tvWifiBg.setOnClickListener { wifiClick(it) }

        val bleClick = debounce(500L) {
            dismiss()
            bleAction.accept(true)
        }
        mBinding.tvBleBg.setOnClickListener { bleClick(it) }

    }


}

package com.oblebex.rider.ui.device.base

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.viewbinding.ViewBinding
import com.oblebex.rider.base.BaseBindingActivity
import com.oblebex.rider.entity.ConnectState
import com.oblebex.rider.model.GlobalViewModel

/**
 * Base of the screens that work on the connected device: they close when it is no longer connected.
 */
abstract class AbsDeviceActivity<VB : ViewBinding> : BaseBindingActivity<VB>() {
    protected val globalViewModel: GlobalViewModel by lazy {
        ViewModelProvider(application as ViewModelStoreOwner)[GlobalViewModel::class.java]
    }

    abstract override fun createBinding(): VB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        globalViewModel.mStopWatchDevice.observe(this) { if (it?.status != ConnectState.CONNECTED) finish() }
    }
}

package com.oblebex.rider

import android.app.Application
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.alibaba.android.arouter.launcher.ARouter
import com.oblebex.rider.base.ContextProvider
import stack.ActivityStackManager

/**
 * The application: hands its context to [ContextProvider] and the router before any screen starts, and keeps
 * the view models that the whole app shares.
 */
class RiderApplication : Application(), ViewModelStoreOwner {
    override val viewModelStore = ViewModelStore()

    override fun onCreate() {
        super.onCreate()
        ContextProvider.applicationContext = this
        ARouter.init(this)
        registerActivityLifecycleCallbacks(ActivityStackManager.getInstance())
    }
}

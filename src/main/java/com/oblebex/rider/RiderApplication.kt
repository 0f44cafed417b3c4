package com.oblebex.rider

import android.app.Application
import com.alibaba.android.arouter.launcher.ARouter
import com.oblebex.rider.base.ContextProvider

/**
 * The application: hands its context to [ContextProvider] and the router before any screen starts.
 */
class RiderApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ContextProvider.applicationContext = this
        ARouter.init(this)
    }
}

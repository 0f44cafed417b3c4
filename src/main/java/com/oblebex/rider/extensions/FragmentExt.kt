package com.oblebex.rider.extensions

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope

/** The coroutine scope of the fragment's view: cancelled when the view is destroyed. */
val Fragment.viewLifecycleScope: LifecycleCoroutineScope
    get() = viewLifecycleOwner.lifecycleScope

/** The one instance of [cls] for the whole app, kept by the application; null without an application store. */
fun <T : ViewModel> Fragment.obtainApplicationScopeViewModel(cls: Class<T>): T? {
    val application = activity?.application ?: return null
    val owner = application as? ViewModelStoreOwner ?: return null
    return ViewModelProvider(owner, ViewModelProvider.AndroidViewModelFactory.getInstance(application))[cls]
}

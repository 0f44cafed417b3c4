package com.oblebex.rider.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

/**
 * Base of the app's fragments: inflates the binding named by the type argument, then calls initView,
 * initEvent and initData once the view exists; holds the loading dialogs.
 */
abstract class BaseBindingFragment<VB : ViewBinding> : Fragment() {
    lateinit var mBinding: VB

    private var loadingDialog: LoadingDialog? = null
    private var cyclingLoadingDialog: LoadingDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mBinding = inflateBinding(this, inflater, container)
        return mBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initEvent()
        initData()
    }

    open fun initView(rootView: View) {}

    open fun initEvent() {}

    open fun initData() {}

    fun showLoadingDialog() {
        val dialog = loadingDialog ?: LoadingDialog.plain(requireContext()).also { loadingDialog = it }
        if (!dialog.isShowing) dialog.show()
    }

    fun hideLoadingDialog() {
        loadingDialog?.takeIf { it.isShowing }?.dismiss()
    }

    fun showCyclingLoadingDialog() {
        val dialog = cyclingLoadingDialog ?: LoadingDialog.cycling(requireContext()).also { cyclingLoadingDialog = it }
        if (!dialog.isShowing) dialog.show()
    }

    fun hideCyclingLoadingDialog() {
        cyclingLoadingDialog?.takeIf { it.isShowing }?.dismiss()
    }

    /** Runs [block] with the loading dialog up; its outcome, a failure included. */
    suspend fun <T> withLoadingResult(block: suspend () -> T): Result<T> {
        showLoadingDialog()
        return try {
            runCatching { block() }
        } finally {
            hideLoadingDialog()
        }
    }

    override fun onDestroyView() {
        hideLoadingDialog()
        hideCyclingLoadingDialog()
        super.onDestroyView()
    }
}

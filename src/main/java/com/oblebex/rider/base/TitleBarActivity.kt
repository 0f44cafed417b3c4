package com.oblebex.rider.base

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.oblebex.rider.R
import com.oblebex.rider.databinding.CmccTitleLayoutBinding

/**
 * A screen that shows its title (the manifest label) under a back button.
 */
abstract class TitleBarActivity : BaseBindingActivity<CmccTitleLayoutBinding>() {
    override fun initView(rootView: View, savedInstanceState: Bundle?) {
        mBinding.returnId.setOnClickListener { finish() }
        rootView.findViewById<TextView>(R.id.title_text).text = title
    }
}

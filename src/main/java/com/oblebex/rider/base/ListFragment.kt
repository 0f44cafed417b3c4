package com.oblebex.rider.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.oblebex.rider.R
import com.oblebex.rider.extensions.getDp

/**
 * One tab's list: its items' names, or a line saying it is empty.
 */
open class ListFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val items = requireArguments().getStringArrayList(KEY_ITEMS).orEmpty().ifEmpty { listOf(getString(R.string.list_empty)) }
        val list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        items.forEach { list.addView(TextView(requireContext()).apply { text = it; setPadding(16.getDp(), 12.getDp(), 16.getDp(), 12.getDp()) }) }
        return ScrollView(requireContext()).apply { addView(list) }
    }

    companion object {
        private const val KEY_ITEMS = "items"

        fun newInstance(items: List<String>) = ListFragment().apply { arguments = bundleOf(KEY_ITEMS to ArrayList(items)) }
    }
}

/*
 * Builds a vertical list with a title, then fills it in the background with the beta firmware
 * releases of the group set by putBetaExtra, one tappable row per release, each handing its
 * release to the listener set by setResultListener. putBetaExtra has to be called before the
 * dialog is shown, because the loading step reads the group through requireArguments. A failed
 * load leaves the title alone on screen.
 */
package com.oblebex.rider.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.oblebex.rider.R
import com.oblebex.rider.base.RepositoryFactory
import com.oblebex.rider.entity.FirmwareVersion
import com.oblebex.rider.extensions.getDp
import com.oblebex.rider.repo.DeviceRepo
import kotlinx.coroutines.launch

/**
 * The firmware releases of a beta channel; a tap hands the release to the result listener.
 */
class DeviceSoftwareVersionListDialog : DialogFragment() {
    /**
     * Kept only as a field, not in the arguments; while it is null, taps on a row do nothing.
     */
    private var resultListener: ((FirmwareVersion) -> Unit)? = null

    fun putBetaExtra(groupType: Int) {
        arguments = bundleOf(KEY_GROUP to groupType)
    }

    fun setResultListener(listener: (FirmwareVersion) -> Unit) {
        resultListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16.getDp(), 16.getDp(), 16.getDp(), 16.getDp())
            addView(TextView(requireContext()).apply { setText(R.string.beta_versions_title); textSize = 18f })
        }
        // Runs in the view's lifecycle scope, so the load stops with the view; rows are added to
        // the list after it has already been returned.
        viewLifecycleOwner.lifecycleScope.launch {
            // Any exception from the repository call becomes an empty list.
            val versions = runCatching {
                RepositoryFactory.getRepository(DeviceRepo::class.java).getBetaFirmwareList(requireArguments().getInt(KEY_GROUP))
            }.getOrDefault(emptyList())
            versions.forEach { version ->
                list.addView(TextView(requireContext()).apply {
                    // A release without update notes shows an empty string in their place.
                    text = getString(R.string.beta_version_item, version.version, version.updateContent.orEmpty())
                    setPadding(0, 12.getDp(), 0, 12.getDp())
                    setOnClickListener { resultListener?.invoke(version) }
                })
            }
        }
        return list
    }

    private companion object {
        const val KEY_GROUP = "beta_group"
    }
}

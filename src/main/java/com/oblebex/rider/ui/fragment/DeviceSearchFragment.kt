/*
 * Lists the devices found by a scan for the types in BIKE_COMPUTERS, adding one row per device as
 * the view model reports it. Setting up the view and tapping the search-state text both clear the
 * list and start a new scan; when the scan completes, only that text changes. Tapping a row stops
 * the scan, stores the device as JSON under CONNECTED_DEVICE, asks the application-wide model to
 * connect, and tells MainActivity a device is bound. The scan also stops when the view is
 * destroyed.
 */
package com.oblebex.rider.ui.fragment

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseBindingFragment
import com.oblebex.rider.databinding.FragmentDeviceSearchBinding
import com.oblebex.rider.entity.Device
import com.oblebex.rider.extensions.obtainApplicationScopeViewModel
import com.oblebex.rider.model.DeviceListViewModel
import com.oblebex.rider.model.DeviceType
import com.oblebex.rider.model.GlobalViewModel
import com.oblebex.rider.ui.activity.MainActivity
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.PreferenceUtil

/**
 * The device tab while no device is bound: the bike computers and power meters found nearby; a tap binds one
 * (kept in the settings), connects it and opens its screen.
 */
class DeviceSearchFragment : BaseBindingFragment<FragmentDeviceSearchBinding>() {
    /**
     * The search model is scoped to this fragment, and the global model is shared app-wide; the !!
     * throws if the helper returns null.
     */
    private val listModel by lazy { ViewModelProvider(this)[DeviceListViewModel::class.java] }
    private val globalModel by lazy { obtainApplicationScopeViewModel(GlobalViewModel::class.java)!! }

    override fun initView(rootView: View) {
        // Each reported device appends one row; nothing here removes repeats.
        listModel.searchedDevice.observe(viewLifecycleOwner) { device ->
            mBinding.deviceList.addView(TextView(requireContext()).apply {
                text = getString(R.string.device_search_item, device.deviceName, device.deviceType.deviceTypeName)
                // These padding values are raw pixels, not dp.
                setPadding(0, 24, 0, 24)
                setOnClickListener { bind(device) }
            })
        }
        listModel.searchComplete.observe(viewLifecycleOwner) { mBinding.tvSearchState.setText(R.string.device_search_again) }
        mBinding.tvSearchState.setOnClickListener { search() }
        search()
    }

    private fun search() {
        // Clearing first keeps the rows of an earlier scan out of the new one.
        mBinding.deviceList.removeAllViews()
        mBinding.tvSearchState.setText(R.string.device_searching)
        listModel.searchDevice(BIKE_COMPUTERS)
    }

    private fun bind(device: Device) {
        // The scan stops first, so no rows arrive while the device is bound.
        listModel.stopSearch()
        // Gson writes the Device's fields into the JSON string that is stored.
        PreferenceUtil.putString(requireContext(), Constant.CONNECTED_DEVICE, Gson().toJson(device))
        globalModel.connectDevice(device, false, true)
        (activity as? MainActivity)?.onDeviceBound()
    }

    override fun onDestroyView() {
        // The scan is stopped before super, so it does not keep running after the view whose list
        // it fills is gone.
        listModel.stopSearch()
        super.onDestroyView()
    }

    companion object {
        /**
         * Only these device types are scanned for.
         */
        private val BIKE_COMPUTERS = listOf(
            DeviceType.M1, DeviceType.ROCK_M1, DeviceType.M2, DeviceType.M3, DeviceType.M1PRO,
            DeviceType.M5, DeviceType.M7, DeviceType.P2, DeviceType.P6,
        )
    }
}

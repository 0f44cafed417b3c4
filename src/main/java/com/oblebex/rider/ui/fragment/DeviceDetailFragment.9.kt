package com.oblebex.rider.ui.fragment

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.RequiresApi
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.oblebex.rider.R
import com.oblebex.rider.base.BaseBindingFragment
import com.oblebex.rider.databinding.FragmentDeviceDetailBinding
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.model.AppGlobalValue
import com.oblebex.rider.model.SegmentType
import com.oblebex.rider.ui.activity.WifiListActivity
import com.oblebex.rider.ui.activity.pageconfig.M5PageConfigMenuActivity
import com.oblebex.rider.ui.device.course.DeviceCoursesActivity
import com.oblebex.rider.ui.device.segments.DeviceSegmentsActivity
import com.oblebex.rider.ui.device.setting.OtherSettingActivity
import com.oblebex.rider.utils.BleUtil
import com.oblebex.rider.utils.LogHelper
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * @description: 设备详情
 */
class DeviceDetailFragment : BaseBindingFragment<FragmentDeviceDetailBinding>() {
    /**
     * activityViewModels scopes these view models to the host activity. Other fragments of the
     * same activity therefore share one instance of each.
     */
    private val mViewModel: HomeViewModel by activityViewModels {
        ViewModelFactory(requireActivity().application)
    }
    private lateinit var otherSettingLauncher: ActivityResultLauncher<Intent>
    private val mWifiListViewModel: WifiListViewModel by activityViewModels {
        ViewModelFactory(requireActivity().application)
    }
    private val mDeviceViewModel: M1ViewModel by activityViewModels {
        ViewModelFactory(requireActivity().application)
    }

    private val mGlobalViewModel: GlobalViewModel by activityViewModels {
        ViewModelFactory(requireActivity().application)
    }
    /**
     * This gates the device-only menus and is set from every chargeStatue emission. It starts
     * false, so those menus ignore clicks until the first emission arrives.
     */
    private var deviceEnabled = false
    companion object {
        @JvmStatic
        fun newInstance(): DeviceDetailFragment {
            val fragment = DeviceDetailFragment()
            return fragment
        }
    }
    override fun initData() {

    }

    @RequiresApi(Build.VERSION_CODES.S)
    fun checkPermissionStateAndroid12() {
        // With Bluetooth off, API 33 and above ask the user through the system enable dialog
        // (request code 1). Older versions go through the view model.
        if (!BleUtil.isBluetoothOn()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(intent, 1)
            } else {
                mGlobalViewModel.openBluetooth()
            }
        } else {
            connectBleDevice()
        }
    }

    override fun initEvent() {
        mDeviceViewModel.registerDfuListener()
        mBinding.imgAdd.setOnClickListener(debounce(500L) {
            LogHelper.logd("DeviceDetailFragment", "点击到了 Wifi按钮")
            mDeviceViewModel.openDfu()
        })
        mBinding.imgMenu.setOnClickListener(debounce(500L) {
            val intent = Intent(requireActivity(), WifiListActivity::class.java)
            requireActivity().startActivity(intent)
        })
        mBinding.tvReconnect.setOnClickListener(debounce(500L) {
            // Unlike checkPermissionStateAndroid12, this always turns Bluetooth on through the
            // view model, whatever the API level.
            if (!BleUtil.isBluetoothOn()) {
                mGlobalViewModel.openBluetooth()
            } else {
                connectBleDevice()
            }
        })
        mBinding.llHardwareSoftware.setOnClickListener(debounce(500L) {
            val intent = Intent(requireActivity(), DeviceAboutActivity::class.java)
            requireActivity().startActivity(intent)
        })
        mBinding.tvBeta.setOnClickListener(debounce(500L) {
            if (deviceEnabled) {
                tryShowBetaVersionList()
            }
        })
        mBinding.llRecord.setOnClickListener(debounce(500L) {
            onRecordClick()
        })
        mBinding.tvRoadBook.setOnClickListener(debounce(500L) {
            if (deviceEnabled) {
                DeviceSegmentsActivity.launcher(SegmentType.ROUTE).start(requireActivity())
            }
        })
        mBinding.tvStage.setOnClickListener(debounce(500L) {
            if (deviceEnabled) {
                DeviceSegmentsActivity.launcher(SegmentType.STAGE).start(requireActivity())
            }
        })
        mBinding.llAntDeviceBind.setOnClickListener(debounce(500L) {
            val intent = Intent(requireActivity(), AntDeviceBindActivity::class.java)
            startActivity(intent)
        })
        mBinding.llSettings.setOnClickListener(debounce(500L) {
            val intent = Intent(requireActivity(), DeviceSettingActivity::class.java)
            requireActivity().startActivity(intent)
        })
        mBinding.llPositionSync.setOnClickListener(debounce(500L) {
            PositionSyncActivity.launcher().start(requireActivity())
        })
        mBinding.tvRecord.setOnClickListener(debounce(500L) {
            onRecordClick()
        })

        mBinding.tvMenuTrainCourse.setOnClickListener(debounce(500L) {
            if (deviceEnabled) {
                val intent = Intent(requireActivity(), DeviceCoursesActivity::class.java)
                activity?.let {
                    it.startActivity(intent)
                }
            }
        })

        mBinding.tvMenuOfflineMap.setOnClickListener(debounce(500L) {
            if (deviceEnabled) {
                handleMenuOfflineMap()
            }
        })

        mBinding.tvMenuPageConfig.setOnClickListener(debounce(500L) {
            if (deviceEnabled) {
                M5PageConfigMenuActivity.startActivity(requireActivity())
            }
        })

        mBinding.tvMenuOtherSetting.setOnClickListener(debounce(500L) {
            if (deviceEnabled) {
                val intent = Intent(requireActivity(), OtherSettingActivity::class.java)
                otherSettingLauncher.launch(intent)
            }
        })

        mBinding.llWifi.setOnClickListener(debounce(500L) block@ {
            if (!deviceEnabled) {
                return@block
            }
            val baseInfo = AppGlobalValue.m5BaseInfo
            if (baseInfo == null) {
                return@block
            }

            // An empty saved name means no network is configured, so the list screen opens instead
            // of the detail screen.
            if (baseInfo.deviceInfo.wifi_name.isNotEmpty()) {
                val wifiName = baseInfo.deviceInfo.wifi_name
                // With no stopwatch device connected, the click does nothing.
                val device = mGlobalViewModel.mStopWatchDevice.value?.device ?: return@block
                // While FIT files are syncing, the sync is paused first, and the Wi-Fi notify is
                // registered only once the pause callback runs. The two branches are otherwise
                // identical.
                if (mGlobalViewModel.isSyncingFit) {
                    mGlobalViewModel.pauseSyncFitFiles {
                        mWifiListViewModel.registerNotify(device) {
                            // The registerNotify result is posted to the UI thread before it
                            // starts an activity or shows a toast. A true result opens the detail
                            // page for the saved network name, and false shows a toast.
                            requireActivity().runOnUiThread {
                                if (it) {
                                    WifiDetailActivity.startActivity(requireActivity(), wifiName)
                                } else {
                                    showToast("unknown network")
                                }
                            }
                        }
                    }
                } else {
                    mWifiListViewModel.registerNotify(device) {
                        requireActivity().runOnUiThread {
                            if (it) {
                                WifiDetailActivity.startActivity(requireActivity(), wifiName)
                            } else {
                                showToast("unknown network")
                            }
                        }
                    }
                }
            } else {
                WifiListActivity.startActivity(requireActivity())
            }
        })

        mBinding.tvShareLog.setOnClickListener(debounce(500L) block@ {
            if (!deviceEnabled) {
                return@block
            }
            // As with Wi-Fi, a running FIT sync is paused before the log is shared.
            if (mGlobalViewModel.isSyncingFit) {
                mGlobalViewModel.pauseSyncFitFiles {
                    onShareLog()
                }
            } else {
                onShareLog()
            }
        })

        // A Wi-Fi name change is written into the cached base info before the menu redraws. When
        // no base info is cached, the name is dropped.
        mGlobalViewModel.wifiNameState.onEach {
            LogHelper.logd("DeviceDetailFragment", "wifiName: $it")
            val baseInfo = AppGlobalValue.m5BaseInfo
            if (baseInfo != null) {
                baseInfo.deviceInfo.wifi_name = it
                refreshDeviceMenu()
            }
        }.launchIn(lifecycleScope)

        mGlobalViewModel.chargeStatue.onEach {
            // This local shadows the field. The button state and the field are both updated from
            // the same computed value.
            val deviceEnabled = ChargeStateUtil.isAbortChargeTime(it , null)
            mBinding.tvBeta.isEnabled = deviceEnabled
            this.deviceEnabled = deviceEnabled

            LogHelper.logd("DeviceDetailFragment", "deviceEnabled: $deviceEnabled")
        }.launchIn(lifecycleScope)

        lifecycleScope.launch {
            // Collection runs only while the fragment is at least STARTED, so error toasts never
            // show while it is in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                mGlobalViewModel.uploadErrorEventFlow.collectLatest {
                    // Only a false upload result produces the error toast.
                    if (!it) {
                        Toast.makeText(
                            requireActivity(),
                            R.string.toast_fit_upload_error,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Every emission counts as one failure and shows one toast. The value itself is
                // ignored.
                mGlobalViewModel.transferErrorEventFlow.collect {
                    requireContext().showToast("Transaction failed, please try again.")
                }
            }
        }
    }
}

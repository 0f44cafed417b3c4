package com.oblebex.rider.ui.fragment

import G5.a_2
import G5.b
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import cn.leancloud.AVFile
import com.oblebex.rider.base.BaseBindingFragment
import com.oblebex.rider.databinding.FragmentDeviceDetailBinding
import com.oblebex.rider.entity.Device
import com.oblebex.rider.entity.SyncState
import com.oblebex.rider.entity.UserInfo
import com.oblebex.rider.extensions.alertDialog
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.model.devices.UpgradeResult
import com.oblebex.rider.utils.LogHelper

import kotlin.jvm.JvmStatic

class DeviceDetailFragment : BaseBindingFragment<FragmentDeviceDetailBinding>() {

    private var isSyncingFitObserver: Observer<SyncState>? = null
    private var mStopWatchDeviceObserver: Observer<Device>? = null

    private lateinit var otherSettingLauncher: ActivityResultLauncher<Intent>
    private lateinit var wifiListLauncher: ActivityResultLauncher<Intent>

    override fun initView(rootView: View) {
        refreshDeviceMenu()
        mDeviceViewModel.battery.observe(this, ::onBatteryChanged)
        mDeviceViewModel.softwareVersion.d(this, ::onSoftwareVersionChanged)
        mDeviceViewModel.betaGroupType.d(this, ::onBetaGroupTypeChanged)
        mDeviceViewModel.newSoftwareVersion.d(this, ::onNewSoftwareVersionChanged)
        mDeviceViewModel.downloadProgress.observe(this, ::onDownloadProgressChanged)
        mDeviceViewModel.upgradeProgress.observe(this, ::onUpgradeProgressChanged)
        mDeviceViewModel.upgradeState.observe(this, ::onUpgradeStateChanged)

        // Applies a device that is already present right away, before any later change arrives.
        mGlobalViewModel.mStopWatchDevice.value?.let { updateDevice(it) }
        mStopWatchDeviceObserver = Observer { onStopWatchDeviceChanged(it) }
        // The host activity is passed here, not this fragment. onDestroyView hands the same
        // observer and activity to e, so both must still be reachable then.
        mGlobalViewModel.mStopWatchDevice.c(requireActivity() as AppCompatActivity, mStopWatchDeviceObserver!!)

        isSyncingFitObserver = Observer { onSyncingFitChanged(it) }
        mGlobalViewModel.syncingFit.observeForever(isSyncingFitObserver!!)

        // Bound to the view lifecycle, so it needs no manual removal in onDestroyView.
        userViewModel.userInfo.observe(viewLifecycleOwner, ::onUserInfoChanged)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    // Request code 1 is the app-details settings screen opened from
                    // onNeverAskAgain. Permissions are rechecked only when it returns RESULT_OK.
                    1 -> checkPermission()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.let { activity ->
            mStopWatchDeviceObserver?.let { mGlobalViewModel.mStopWatchDevice.e(activity as AppCompatActivity, it) }
        }
        isSyncingFitObserver?.let { mGlobalViewModel.syncingFit.removeObserver(it) }
        // These were observed with the fragment itself as owner, which outlives its view. They are
        // removed here so a recreated view does not stack a second set of observers.
        mDeviceViewModel.battery.removeObservers(this)
        mDeviceViewModel.softwareVersion.removeObservers(this)
        mDeviceViewModel.betaGroupType.removeObservers(this)
        mDeviceViewModel.newSoftwareVersion.removeObservers(this)
        mDeviceViewModel.downloadProgress.removeObservers(this)
        mDeviceViewModel.upgradeProgress.removeObservers(this)
        mDeviceViewModel.upgradeState.removeObservers(this)
        mDeviceViewModel.updateSettingResult.removeObservers(this)
        mDeviceViewModel.downloadSettingFileStatus.removeObservers(this)
        mDeviceViewModel.unRegisterDfuListener()
    }

    @SuppressLint("CheckResult")
    fun onNeverAskAgain() {
        // If b.b returns false for the location permissions, a dialog offers the app's settings
        // page. Otherwise the normal check runs again.
        if (!b.b(requireContext(), ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)) {
            alertDialog(getString(R.string.permission_denied_all)) {
                setPositiveButton(android.R.string.ok) { _, _ ->
                }
                setNegativeButton(R.string.permission_goto_setting) { _, _ ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", requireContext().packageName, null)
                    intent.data = uri
                    // Request code 1 is matched in onActivityResult.
                    startActivityForResult(intent, 1)
                }
            }
        } else {
            checkPermission()
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    fun onNeverAskAgainAndroid12() {
        // Same flow as onNeverAskAgain, but for the Bluetooth permissions that need API 31 or
        // higher.
        if (!b.b(requireContext(), BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT)) {
            alertDialog(getString(R.string.permission_denied_all)) {
                setPositiveButton(android.R.string.ok) { _, _ ->
                }
                setNegativeButton(R.string.permission_goto_setting) { _, _ ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", requireContext().packageName, null)
                    intent.data = uri
                    // Request code 11 is used for the Android 12 settings return.
                    startActivityForResult(intent, 11)
                }
            }
        } else {
            checkPermissionStateAndroid12()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // NOTE: delegate the permission handling to generated function
        DeviceDetailFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    override fun onResume() {
        super.onResume()
        LogHelper.logd("DeviceDetailFragment", "onResume")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Launchers must be registered before the fragment is started. This callback reads
        // wifiListLauncher, which is assigned just below. That works because the callback only
        // runs after both are set.
        otherSettingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                // 当从其他设置界面返回时，再跳转到 Wi-Fi 界面
                wifiListLauncher.launch(Intent(requireContext(), WifiListActivity::class.java))
            }
        }

        wifiListLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                // 如果 Wi-Fi 界面返回的是 ACTION_OTA，标注要在 onResume 时打开 RideHeader Update 界面
                if (it.data?.action == ACTION_OTA) {
                    // The two OTA flags are kept mutually exclusive. Any other returned action
                    // leaves both as they were.
                    isRideHeaderOTA = true
                    isRideBackLightOTA = false
                } else if (it.data?.action == ACTION_BACKLIGHT_OTA) {
                    isRideBackLightOTA = true
                    isRideHeaderOTA = false
                }
            }
        }
    }

    fun showDenied() {
        alertDialog(getString(R.string.permission_denied)) {
            setPositiveButton(android.R.string.ok) { _, _ ->
                activity?.finish()
            }
            setNegativeButton(R.string.permission_try_again) { _, _ ->
                checkPermissionStateAndroid12()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    fun showDeniedAndroid12() {
        alertDialog(getString(R.string.permission_denied)) {
            setPositiveButton(android.R.string.ok) { _, _ ->
                activity?.finish()
            }
            setNegativeButton(R.string.permission_try_again) { _, _ ->
                checkPermissionStateAndroid12()
            }
        }
    }

    // 权限请求时的提示
    fun showRationale(request: a_2) {
        // The request continues at once and no rationale is shown to the user.
        request.proceed()
    }

    @RequiresApi(Build.VERSION_CODES.S)
    fun showRationaleAndroid12(request: a_2) {
        request.proceed()
    }


    data class RemoteVersionInfo(
            val avFile: AVFile?,   // AVFile 可能拿不到
            val fileSize: Long,
            val versionNum: String
    ) {
        /**
         * Null whenever avFile is null, so callers must handle a missing URL.
         */
        val fileUrl: String?
            get() = avFile?.url
    }

    companion object {
        @JvmStatic
        fun newInstance(): DeviceDetailFragment {
            return DeviceDetailFragment()
        }
    }
}

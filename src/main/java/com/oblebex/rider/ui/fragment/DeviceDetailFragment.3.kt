/*
 * Shows the state of one paired bike computer and runs its actions: connecting, firmware upgrade,
 * record sync, renaming, disconnecting and deleting. Two activity-scoped view models carry the
 * state. Observers set up in initView copy their LiveData into the views, and the click handlers
 * in initEvent call back into them. updateDevice sets deviceEnabled from the device status, and
 * four of the click handlers check it. An upgrade starts from showUpgradeDialog or from the
 * interceptPause and firmwareUpgradeStartEvent observers. It ends in the upgrade observer, which
 * goes to disconnectBikeComputer for M5/M7 types and to handleDFUUpgradeSucceed for all others.
 */
package com.oblebex.rider.ui.fragment

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.PopupWindow
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.oblebex.rider.base.BaseBindingFragment
import com.oblebex.rider.databinding.FragmentDeviceDetailBinding
import com.oblebex.rider.databinding.MenuDeleteDeviceBinding
import com.oblebex.rider.entity.Device
import com.oblebex.rider.entity.SyncState
import com.oblebex.rider.extensions.className
import com.oblebex.rider.extensions.debounce
import com.oblebex.rider.extensions.visible
import com.oblebex.rider.extensions.visibleGone
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.model.devices.M1ViewModel
import com.oblebex.rider.model.devices.UpgradeResult
import com.oblebex.rider.ui.activity.AntDeviceListActivity
import com.oblebex.rider.ui.activity.DeviceSettingActivity
import com.oblebex.rider.ui.activity.MainActivity
import com.oblebex.rider.ui.dialog.ActionTipDialog
import com.oblebex.rider.ui.dialog.DeviceConnectDialog
import com.oblebex.rider.ui.dialog.FirmwareUpgradeDialog
import com.oblebex.rider.ui.dialog.InputParam
import com.oblebex.rider.ui.dialog.InputSingleValueDialog
import com.oblebex.rider.utils.Constant
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.PreferenceUtil
import com.oblebex.rider.utils.ScreenUtil
import com.oblebex.rider.utils.ToastUtil
import com.google.gson.Gson
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import ble.BleClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Both view models come from activityViewModels, so the fragment shares the same instances with
 * its host activity, and their state outlives this fragment's view.
 */
class DeviceDetailFragment : BaseBindingFragment<FragmentDeviceDetailBinding>() {

    private val mGlobalViewModel: GlobalViewModel by activityViewModels()
    private val mDeviceViewModel: M1ViewModel by activityViewModels()

    /**
     * Built once, on the first showUpgradeDialog call, and reused after that; the interceptPause
     * and firmwareUpgradeStartEvent observers only touch the dialog when it already exists.
     */
    private var upgradeDialog: FirmwareUpgradeDialog? = null

    /**
     * Written only by updateDevice, so it stays false until the first device update arrives.
     */
    private var deviceEnabled = false


    /**
     * Used for unrecognised statuses and when the binding is dropped after an upgrade or a
     * disconnect.
     */
    private fun hideActionView() {

        mBinding.clStatus.visibleGone()
        mBinding.tvUserName.visibleGone()
        mBinding.imgAdd.visibleGone()

    }

    /**
     * device.status holds a string resource id, so it serves both as the displayed text and as the
     * key for the branch below.
     */
    private fun updateDevice(device: Device) {
        mBinding.tvStatus.text = getString(device.status)
        // The device rows (upgrade, ANT bikes, settings, ephemeris) take taps only while connected.
        deviceEnabled = device.status == R.string.common_connected
        // Branches compare resource ids; any status other than the four listed hides the status
        // row, user name and add button.
        when (device.status) {
            R.string.common_connected -> {
                mBinding.clStatus.visible()
                // Clears the rotation set while connecting.
                mBinding.imgLoading.animation = null
                mBinding.imgLoading.setImageResource(com.oblebex.rider.lib_sdk_base.R.drawable.connect_success_point)
                // Runs on every update that carries the connected status, not only the first one.
                mGlobalViewModel.setupStopWatchStateChange()
                mBinding.imgAdd.visible()
            }

            R.string.common_connect_ing_point -> {
                mBinding.clStatus.visible()
                mBinding.imgLoading.setImageResource(com.oblebex.rider.lib_sdk_base.R.drawable.icon_loading)
                // Pivots at 0.5 of the view's own width and height, so the icon spins about its
                // centre, one full turn every 1000 ms at constant speed; a repeat count of
                // Int.MAX_VALUE keeps it turning until the animation is cleared.
                val rotate: Animation = RotateAnimation(
                    0F, 360F, Animation.RELATIVE_TO_SELF, 0.5F,
                    Animation.RELATIVE_TO_SELF, 0.5F
                )
                rotate.repeatCount = Int.MAX_VALUE
                rotate.duration = 1000
                rotate.interpolator = LinearInterpolator()
                mBinding.imgLoading.animation = rotate
                mBinding.imgAdd.visible()
            }

            // Failed and unconnected share one branch: a plain "not connected" icon with no
            // animation.
            R.string.common_connected_failed, R.string.common_unconnected -> {
                mBinding.clStatus.visible()
                mBinding.imgLoading.animation = null
                mBinding.imgLoading.setImageResource(com.oblebex.rider.lib_sdk_base.R.drawable.icon_not_connnect)
                mBinding.imgAdd.visible()
                // Skipped when the fragment is not attached to a context.
                context?.let {
                    // The safe call plus == true treats both a missing preference and a blank one
                    // as "no device stored", so the connect dialog is only reopened when a device
                    // was saved earlier.
                    if (PreferenceUtil.getString(
                            it,
                            Constant.CONNECTED_DEVICE
                        )?.isNotBlank() == true
                    ) {
                        // 之前连接过设备,显示连接对话框
                        requireActivity().disConnectBleDevice()
                        DeviceConnectDialog.show(requireActivity())
                    }
                }
            }

            else -> {
                hideActionView()
            }
        }
    }

    /**
     *  检查星历数据更新
     */
    private fun checkEphemerisUpdate() {
        // The callback only logs the result, so the user gets no on-screen feedback from this
        // check.
        mGlobalViewModel.sendStopWatchEphemeris(requireContext(), callback = { success, error ->
            Log.d(className(), "$success, $error")
        })
    }

    /**
     * Reflects the last keep-screen-on call; set in setKeepScreenOnEnable and cleared in
     * setKeepScreenOnDisable.
     */
    private var keepScreenOn = false

    /**
     * Called when an upgrade starts so the display stays on while firmware is being transferred;
     * the flag is added to the host activity's window.
     */
    private fun setKeepScreenOnEnable() {
        keepScreenOn = true
        getWindow()?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requireActivity().window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Called on upgrade success and failure to let the screen turn off again.
     */
    private fun setKeepScreenOnDisable() {
        keepScreenOn = false
        getWindow()?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Runs in lifecycleScope, so the cleanup is skipped if the fragment is destroyed before the
     * one-second delay ends.
     */
    private fun handleDFUUpgradeSucceed(result: UpgradeResult) {
        lifecycleScope.launch {
            delay(1000)
            // 更新成功后,直接退出绑定设备信息
            if (WaitingUpgrade.value == true) {
                WaitingUpgrade.postValue(false)
                mDeviceViewModel.newSoftwareVersion.postValue(null)
                // 清空数据
                mDeviceViewModel.deviceUid = ""
                // Wiping the stored device means the next view creation in initView takes the "no
                // stored device" branch.
                PreferenceUtil.putString(
                    requireContext(),
                    Constant.CONNECTED_DEVICE,
                    ""
                )
                BleClient.getInstance().disconnect()
                // The typed local gives postValue a nullable Device; the mStopWatchDevice observer
                // ignores null, so the views are refreshed by hand below.
                val device: Device? = null
                mGlobalViewModel.mStopWatchDevice.postValue(device)
                // postValue only applies on a later main-thread pass; the 200 ms wait gives the
                // cleared values time to land before the device is read back.
                delay(200)
                updateDevice(requireActivity().getStopWatchDevice())
            }
        }
    }

    /**
     * Sets WaitingUpgrade and hides the actions right away, but closes the upgrade dialog 1.5 s
     * later so a success or error message stays readable. Used after M5/M7 success, after a
     * failure, and from the disconnect menu.
     */
    private fun disconnectBikeComputer() {
        // 升级成功后, 更新中对话框延迟关闭
        lifecycleScope.launch {
            delay(1500)
            upgradeDialog?.dismiss()
        }
        WaitingUpgrade.value = true
        hideActionView()
        mGlobalViewModel.confirmCancelBinding(null, true)
    }

    /**
     * Factory for the host; the fragment takes no arguments.
     */
    companion object {
        @JvmStatic
        fun newInstance() = DeviceDetailFragment()
    }

    /**
     * The default for info is read from newSoftwareVersion each time the method is called. Only
     * the first call uses title, wordDescription and onClickConfirm; later calls just replace
     * info, switch to the progress layout and show the dialog again.
     */
    fun showUpgradeDialog(
        title: String? = null,
        info: RemoteVersionInfo? = mDeviceViewModel.newSoftwareVersion.value,
        wordDescription: String? = null,
        onClickConfirm: (() -> Unit)? = null
    ) {
        if (upgradeDialog == null) {
            upgradeDialog = FirmwareUpgradeDialog().apply {
                val upgradeDevice = getStopWatchDevice()
                deviceInfo = upgradeDevice
                this.title = title ?: getString(R.string.bluetooth_firmware_upgrade_tip)
                this.info = info
                this.wordDescription = wordDescription
                // The confirm action runs the caller's hook first, then starts the upgrade with
                // the info passed to the call that built the dialog, then keeps the screen on.
                this.onClickConfirm = {
                    lifecycleScope.launch {
                        requireActivity().run {
                            onClickConfirm?.invoke()
                            mDeviceViewModel.startFirmwareUpgrade(
                                info,
                                this@DeviceDetailFragment.requireContext()
                            )
                            setKeepScreenOnEnable()
                        }
                    }

                }
            }
            upgradeDialog?.show(requireActivity())
        } else {
            // On reuse the confirm callback stays as it was first built.
            upgradeDialog?.let {
                it.info = info
                it.setUpgradeStateUI(FirmwareUpgradeDialog.TYPE_PROGRESS)
                it.show(requireActivity())
            }
        }
    }

    /**
     * Stops a second SYNCING update from restarting the spinner and hiding the same views again.
     */
    private var isRecording = false
    /**
     * The sync icon is made visible on every call, but the rest only runs once per sync. The
     * description becomes INVISIBLE instead of GONE, so it keeps its space and the row does not
     * jump.
     */
    private fun showRecordSyncAnimation() {
        mBinding.imgRecordSync.visible()
        if (isRecording) {
            return
        }
        val rotate: Animation = RotateAnimation(
            0F, 360F, Animation.RELATIVE_TO_SELF, 0.5F,
            Animation.RELATIVE_TO_SELF, 0.5F
        )
        rotate.repeatCount = Int.MAX_VALUE
        rotate.duration = 1000
        rotate.interpolator = LinearInterpolator()
        mBinding.imgRecordSync.animation = rotate

        mBinding.tvNewRecord.visibleGone()
        mBinding.imgRecord.visibleGone()
        mBinding.tvDescription.visibility = View.INVISIBLE
        isRecording = true
    }

    /**
     * When the sync ends, the view shows either the new-record notice or the default icon and
     * description, depending on whether mGlobalViewModel.newRecords holds a value.
     */
    private fun hideRecordSyncAnimation() {
        mBinding.imgRecordSync.visibleGone()
        mBinding.imgRecordSync.animation = null
        if (mGlobalViewModel.newRecords.value != null) {
            mBinding.tvNewRecord.visible()
            mBinding.newRecordNotice.visible()
            mBinding.imgRecord.visibleGone()
            mBinding.tvDescription.visibleGone()
        } else {
            mBinding.tvNewRecord.visibleGone()
            mBinding.newRecordNotice.visibleGone()
            mBinding.imgRecord.visible()
            mBinding.tvDescription.visible()
        }

        isRecording = false
    }

    /**
     * Undoes what the newSoftwareVersion observer did: the notice is hidden, and the version text
     * and firmware icon come back.
     */
    private fun hideNewVersionNotice() {
        mBinding.tvNewVersion.visibleGone()
        mBinding.newVersionNotice.visibleGone()
        mBinding.tvVersion.visible()
        mBinding.imgFirmware.visibility = View.VISIBLE
    }

    /**
     * Every observer is tied to viewLifecycleOwner, so it is removed when the view is destroyed
     * and added again when the view is recreated.
     */
    override fun FragmentDeviceDetailBinding.initView() {
        requireActivity().getUserInfo().observe(viewLifecycleOwner) {
            mBinding.tvUserName.text = it.nickName
        }

        // Each emission clears WaitingUpgrade and the version notice. If a dialog exists, it
        // restarts the upgrade in progress mode without asking the user to confirm again; the
        // disable-then-enable pair leaves the screen-on flag set.
        mGlobalViewModel.interceptPause.observe(viewLifecycleOwner) {
            WaitingUpgrade.value = false
            setKeepScreenOnDisable()
            hideNewVersionNotice()
            setKeepScreenOnEnable()
            upgradeDialog?.let { dialog ->
                val upgradeDevice = getStopWatchDevice()
                dialog.deviceInfo = upgradeDevice
                dialog.title = getString(R.string.bluetooth_firmware_upgrade_tip)
                dialog.info = mDeviceViewModel.newSoftwareVersion.value
                dialog.wordDescription = null
                dialog.setUpgradeStateUI(FirmwareUpgradeDialog.TYPE_PROGRESS)
                dialog.show(requireActivity())
                lifecycleScope.launch {
                    requireActivity().run {
                        if (this is MainActivity) {
                            // 固件升级中,top 数据重置
                            topTimer?.reset()
                        }
                        setKeepScreenOnEnable()
                        mDeviceViewModel.startFirmwareUpgrade(
                            mDeviceViewModel.newSoftwareVersion.value,
                            this@DeviceDetailFragment.requireContext()
                        )
                    }
                }
            }
        }

        // Only success and failure are handled; any other state from the view model leaves the UI
        // unchanged.
        mDeviceViewModel.upgrade.observe(viewLifecycleOwner) {
            when (it.state) {

                M1ViewModel.UPGRADE_SUCCESS -> {
                    setKeepScreenOnDisable()
                    hideNewVersionNotice()
                    // Example: for an M5/M7 type the dialog shows m5_upgrade_success and the
                    // device is unbound at once; any other type gets upgrade_succeed and goes
                    // through the delayed handleDFUUpgradeSucceed cleanup.
                    val successTip = if (mGlobalViewModel.isM5M7Type()) {
                        R.string.m5_upgrade_success
                    } else R.string.upgrade_succeed
                    upgradeDialog?.upgradeSuccess(successTip)
                    if (mGlobalViewModel.isM5M7Type()) {
                        disconnectBikeComputer()
                    } else {
                        handleDFUUpgradeSucceed(it)
                    }
                }

                // The dialog shows the error, and its callback unbinds the device so the user has
                // to connect again.
                M1ViewModel.UPGRADE_FAIL -> {
                    setKeepScreenOnDisable()
                    // 失败需要退出重新连接
                    upgradeDialog?.updateError(
                        it.error
                    ) {
                        // 断开码表连接
                        disconnectBikeComputer()
                        return@updateError
                    }
                }
            }
        }


        // Shows an existing dialog in progress mode and starts the upgrade with the current
        // pending version, without waiting for a confirm tap. If no dialog has been built yet, the
        // dialog part is skipped but the upgrade still starts.
        mDeviceViewModel.firmwareUpgradeStartEvent.observe(viewLifecycleOwner) {
            upgradeDialog?.let { dialog ->
                val upgradeDevice = getStopWatchDevice()
                dialog.deviceInfo = upgradeDevice
                dialog.title = getString(R.string.bluetooth_firmware_upgrade_tip)
                dialog.info = mDeviceViewModel.newSoftwareVersion.value
                dialog.wordDescription = null
                dialog.setUpgradeStateUI(FirmwareUpgradeDialog.TYPE_PROGRESS)
                dialog.show(requireActivity())
            }

            setKeepScreenOnEnable()
            lifecycleScope.launch {
                // The receiver here is a Context, so the activity type is checked through
                // requireActivity instead.
                requireContext().run {
                    if (requireActivity() is MainActivity) {
                        // 固件升级中,top 数据重置
                        (requireActivity() as MainActivity).topTimer?.reset()
                    }
                    setKeepScreenOnEnable()
                    mDeviceViewModel.startFirmwareUpgrade(
                        mDeviceViewModel.newSoftwareVersion.value,
                        this@DeviceDetailFragment.requireContext()
                    )
                }
            }
        }



        // Null emissions are skipped, so clearing the device does not reach updateDevice through
        // this path.
        mGlobalViewModel.mStopWatchDevice.observe(viewLifecycleOwner) {
            it?.run {
                LogHelper.logd(
                    this@DeviceDetailFragment.className(),
                    "stop watch update, status = ${status}, name = ${deviceName}"
                )
                // 更新数据
                updateDevice(it)
            }
        }

        // Only a non-null value shows the notice; hideRecordSyncAnimation and onRecordClick handle
        // the way back.
        mDeviceViewModel.newRecords.observe(viewLifecycleOwner) {
            if (it != null) {
                mBinding.tvNewRecord.visible()
                mBinding.newRecordNotice.visible()

                mBinding.tvDescription.visibleGone()
                mBinding.imgRecord.visibleGone()
            }
        }

        // M1 data
        mDeviceViewModel.newSoftwareVersion.observe(viewLifecycleOwner) {
            // A non-null value shows the new-version notice; the firmware icon becomes INVISIBLE
            // so the layout keeps its place. flUpgrade's click handler later checks that this
            // notice is visible.
            if (it != null) {
                mBinding.tvNewVersion.visible()
                mBinding.newVersionNotice.visible()

                mBinding.tvVersion.visibleGone()
                mBinding.imgFirmware.visibility = View.INVISIBLE
            }
        }

        // Both branches act only while the bike computer is connected; any other sync state is
        // ignored.
        mGlobalViewModel.fitSyncState.observe(viewLifecycleOwner) {
            if (it == SyncState.SYNCING) {
                if (mGlobalViewModel.stopWatchConnected()) {
                    // 同步数据中
                    mBinding.tvStatus.visible()
                    mBinding.imgLoading.visible()
                    mBinding.imgLoading.setImageResource(com.oblebex.rider.lib_sdk_base.R.drawable.icon_loading)
                    val rotate: Animation = RotateAnimation(
                        0F, 360F,
                        Animation.RELATIVE_TO_SELF, 0.5F,
                        Animation.RELATIVE_TO_SELF, 0.5F
                    )
                    // Unlike the connecting spinner, this one stops after 10000 turns of 1000 ms
                    // each, about 10,000 s or roughly 2.8 hours.
                    rotate.repeatCount = 10000
                    rotate.duration = 1000
                    rotate.interpolator = LinearInterpolator()
                    mBinding.imgLoading.animation = rotate

                    mBinding.tvStatus.text = getString(R.string.common_sync_ing)
                    showRecordSyncAnimation()
                }
            } else if (it == SyncState.NOT_SYNCED) {
                // Sync finished or idle: the connected dot and text come back, and the record area
                // shows its result.
                if (mGlobalViewModel.stopWatchConnected()) {
                    mBinding.imgLoading.visible()
                    mBinding.imgLoading.animation = null
                    mBinding.imgLoading.setImageResource(com.oblebex.rider.lib_sdk_base.R.drawable.connect_success_point)
                    mBinding.tvStatus.visible()
                    mBinding.tvStatus.text = getString(R.string.common_ble_connected)
                    hideRecordSyncAnimation()
                }
            }
        }

        // Runs once per view creation. With a stored device, the status row is shown and the
        // connect dialog opens with its defaults; without one, the row is hidden and the dialog
        // opens with type 2 and connectType 3.
        context?.let {
            if (PreferenceUtil.getString(
                    it,
                    Constant.CONNECTED_DEVICE
                )?.isNotBlank() == true
            ) {
                // 之前连接过设备,显示连接状态
                mBinding.clStatus.visible()
                DeviceConnectDialog.show(requireActivity())
            } else {
                mBinding.clStatus.visibleGone()
                DeviceConnectDialog.show(requireActivity(), type = 2, connectType = 3) {}
            }
        }

    }

    /**
     * When new records exist, the list view opens. Otherwise both record LiveData values are
     * cleared and the sync views reset before the detail view opens.
     */
    private fun onRecordClick() {
        // 这里处理点击事件
        if (mGlobalViewModel.newRecords.value != null) {
            startActivity(DeviceRecordActivity.createIntent(requireContext(), fromList = true))
        } else {
            // 进入详情页
            mDeviceViewModel.newRecords.postValue(null)
            mGlobalViewModel.allRecords.postValue(null)
            hideRecordSyncAnimation()
            startActivity(DeviceRecordActivity.createIntent(requireContext(), fromList = false))
        }
    }

    /**
     * isGranted is true only when all four permissions are granted. Without them, a tip dialog
     * appears whose right button opens this app's system details page, where the user can grant
     * them by hand.
     */
    private fun checkPermission() {
        val allPermissionsGranted = XXPermissions.isGranted(
            requireContext(),
            Permission.ACCESS_FINE_LOCATION, Permission.ACCESS_COARSE_LOCATION,
            Permission.NEARBY_WIFI_DEVICES, Permission.POST_NOTIFICATIONS
        )

        if (allPermissionsGranted) {
            FrozenLocationSdk.requestAutoUpdate(requireContext())
            DeviceConnectDialog.show(requireActivity(), type = 2, connectType = 3) {}
        } else {
            context?.let {
                TipDialog(
                    it,
                    R.string.deviceCheck_locationPermission_tip,
                    null,
                    leftCallback = { false },
                    rightCallback = {

                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            // ACTION_APPLICATION_DETAILS_SETTINGS expects a "package:<name>" URI,
                            // which Uri.fromParts builds from the three parts.
                            data = Uri.fromParts("package", requireContext().packageName, null)
                        })
                        true
                    }
                ).show()
            }
        }
    }


    /**
     * Each listener is wrapped in debounce(500L).
     */
    override fun initEvent() {

        mBinding.imgStatusMore.run {
            setOnClickListener(debounce(500L) {

                // Status is matched by its displayed text. Example: while it reads the connecting
                // string on a MainActivity, the pending BLE link is dropped before the connect
                // dialog reopens. A sync text does not match, so no disconnect happens then.
                if (mBinding.tvStatus.text.toString() == getString(R.string.common_connect_ing_point)
                    && requireActivity() is MainActivity
                ) {
                    BleClient.getInstance().disconnect()
                    (requireActivity() as MainActivity).disConnectBleDevice()
                }
                DeviceConnectDialog.show(requireActivity(), type = 2, connectType = 3) {
                    return@show
                }
                return@debounce
            })
        }

        mBinding.imgAdd.run {
            setOnClickListener(debounce(500L) {
                // The popup is inflated fresh on each tap, so each menu item handler captures this
                // tap's popup and name. It is shown 40 dp left of imgAdd and 1 dp below it.
                val popupBinding = MenuDeleteDeviceBinding.inflate(layoutInflater)
                // -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both width and height. Focusable
                // plus outside-touchable lets a tap outside close the popup.
                val popupWindow = PopupWindow(popupBinding.root, -2, -2)
                popupWindow.isOutsideTouchable = true
                popupWindow.isFocusable = true
                popupWindow.animationStyle = R.style.popup_anim

                // 断开
                popupBinding.tvDisconnect.setOnClickListener(debounce(500L) {
                    // The popup always closes, but the confirm dialog only appears when the device
                    // is connected; confirming unbinds the device through disconnectBikeComputer.
                    popupWindow.dismiss()
                    if (mGlobalViewModel.stopWatchConnected()) {
                        requireContext().run {
                            val tip = getString(R.string.device_detail_disconnect_tip)
                            ActionTipDialog(this, tip, null,
                                leftCallback = {
                                    false
                                },
                                rightCallback = {
                                    disconnectBikeComputer()
                                    false
                                }
                            ).show()
                        }
                    }
                })


                // A non-blank local name wins; otherwise the device name is used, and the result
                // is empty when no device is set. Example: a fakeDeviceName of "  " is blank, so
                // deviceName is shown instead.
                val currentName =
                    mGlobalViewModel.mStopWatchDevice.value?.run {
                        return@run fakeDeviceName?.takeIf { name -> !name.isNullOrBlank() }
                            ?: deviceName.orEmpty()
                    } ?: ""

                // 未 connect 隐藏 disconnect
                if (!mGlobalViewModel.stopWatchConnected()) {
                    // The divider goes too, so no empty separator is left behind.
                    popupBinding.tvDisconnect.visibleGone()
                    popupBinding.disconnectDivider.visibleGone()
                }

                // 修改名字
                popupBinding.tvEditName.setOnClickListener(debounce(500L) {
                    // Input is limited to 10 characters. When the callback runs while no device is
                    // set, nothing is changed or saved.
                    popupWindow.dismiss()
                    InputSingleValueDialog.show(
                        requireActivity(), title =
                            getString(R.string.device_detail_device_name), inputParam =
                            InputParam(
                                currentName, "", "", 0.0, 0.0, false, ""
                            ), false, maxLength = 10, callBack = {
                            mGlobalViewModel.mStopWatchDevice.value?.run {
                                // 设置本地备注
                                fakeDeviceName = it
                                // Setting the same object again still notifies observers, so the
                                // mStopWatchDevice observer runs updateDevice with the new name.
                                mGlobalViewModel.mStopWatchDevice.value = mGlobalViewModel.mStopWatchDevice.value
                                ToastUtil.showShortSucceed(getString(R.string.device_detail_modify_name_succeed))
                                // 缓存
                                PreferenceUtil.putString(
                                    requireContext(),
                                    Constant.CONNECTED_DEVICE,
                                    Gson().toJson(mGlobalViewModel.mStopWatchDevice.value)
                                )

                                // Also saves the name to file, keyed by the device address; the !!
                                // relies on the value checked by the enclosing run.
                                PreferenceUtil.putStringToFile(
                                    requireContext(),
                                    "share_data_device_name",
                                    mGlobalViewModel.mStopWatchDevice.value!!.deviceAddress,
                                    mGlobalViewModel.mStopWatchDevice.value!!.fakeDeviceName
                                )
                            }
                        }
                    )
                })
                // 删除设备
                popupBinding.tvDelete.setOnClickListener(debounce(500L) {
                    // After confirmation, the view models remove the device and clear its data.
                    popupWindow.dismiss()
                    requireContext().run {
                        val tip = getString(R.string.device_detail_delete_tip)
                        ActionTipDialog(this, tip, null,
                            leftCallback = {
                                false
                            },
                            rightCallback = {
                                mGlobalViewModel.deleteStopWatchDevice()
                                mDeviceViewModel.clearData()
                                false
                            }
                        ).show()
                    }
                })

                // 显示pop
                popupWindow.showAsDropDown(
                    mBinding.imgAdd,
                    -ScreenUtil.dp2px(requireContext(), 40F),
                    ScreenUtil.dp2px(requireContext(), 1F)
                )
            })
        }


        mBinding.clDeviceLocate.run {
            // Location and the other permissions are checked before the connect dialog can open.
            setOnClickListener(debounce(500L) {
                checkPermission()
            })
        }

        mBinding.flUpgrade.run {
            // Does nothing unless the device is connected.
            setOnClickListener(debounce(500L) {
                // Upgrade, ANT bikes, settings and ephemeris taps are all ignored while
                // deviceEnabled is false, i.e. while the device is not connected.
                if (!deviceEnabled) {
                    return@debounce
                }
                // Needs both a pending version and a visible notice, so once hideNewVersionNotice
                // has run, taps fall through to the "latest version" toast.
                if (mDeviceViewModel.newSoftwareVersion.value != null && mBinding.newVersionNotice.isVisible) {
                    // 有新的固件版本
                    // 当前同步 fit 数据打开暂停对话框
                    if (mGlobalViewModel.isSyncingFit()) {
                        // An active FIT sync is paused first, and the upgrade dialog opens only
                        // from the pause callback.
                        mGlobalViewModel.pauseSyncFitFiles {
                            // 暂停同步后开始升级
                            showUpgradeDialog()
                        }
                    } else {
                        // 打开升级对话框
                        showUpgradeDialog()
                    }
                } else {
                    // 提示固件已是最新
                    ToastUtil.showShortSucceed(getString(R.string.device_detail_latest_version))
                }
            })
        }

        mBinding.clRecord.run {
            // Runs even when the device is not connected.
            setOnClickListener(debounce(500L) {
                onRecordClick()
            })
        }

        mBinding.clAntBikes.run {
            // Does nothing unless the device is connected.
            setOnClickListener(debounce(500L) {
                if (!deviceEnabled) {
                    return@debounce
                }
                startActivity(
                    Intent(
                        requireActivity(),
                        AntDeviceListActivity::class.java
                    )
                )
            })
        }

        mBinding.clSettings.run {
            // Does nothing unless the device is connected.
            setOnClickListener(debounce(500L) {
                if (!deviceEnabled) {
                    return@debounce
                }
                startActivity(
                    Intent(
                        requireActivity(),
                        DeviceSettingActivity::class.java
                    )
                )
            })
        }

        mBinding.clEphemeris.run {
            // Does nothing unless the device is connected.
            setOnClickListener(debounce(500L) {
                if (!deviceEnabled) {
                    return@debounce
                }
                // 请求星历检查更新
                checkEphemerisUpdate()
            })
        }
    }


}

/*
 * Drives Google Play in-app updates for one activity: init registers the activity-result launcher
 * and a destroy hook, and checkUpdate later queries the Play update info and starts either an
 * immediate or a flexible flow. The fields carry state between the two methods. The launcher from
 * init is used by checkUpdate, and the last fetched AppUpdateInfo lets the result callback tell an
 * immediate flow from a flexible one. The install-state listener built in checkUpdate is
 * unregistered by the next check or by onDestroy. Immediate cancellations and failures reach
 * onReject, while flexible downloads finish through the listener calling completeUpdate.
 */
package com.oblebex.rider.update

import android.app.Activity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.oblebex.rider.extensions.ResUtil
import com.oblebex.rider.extensions.resumeWhenActive
import com.oblebex.rider.lib_sdk_base.R
import com.oblebex.rider.utils.LogHelper
import com.oblebex.rider.utils.ToastUtil
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * AppUpdateManager related code
 *
 */
class GlobalAppUpdateManager : IAppUpdateManager {

    /**
     * Assigned only in init, so a checkUpdate that reaches startUpdateFlowForResult before init
     * has run throws UninitializedPropertyAccessException on this lateinit field.
     */
    private lateinit var activityResultLauncher: ActivityResultLauncher<IntentSenderRequest>

    /**
     * Overwritten by every successful info query, whatever the availability, and read by the
     * result callback in init; while it is still null, a cancel or failure result calls no
     * onReject.
     */
    private var mAppUpdateInfo: AppUpdateInfo? = null
    /**
     * Replaced on each checkUpdate; the other uses first check that the listener is non-null,
     * which can only hold after a manager was assigned.
     */
    private lateinit var mAppUpdateManager: AppUpdateManager
    private var mInstallStateUpdatedListener: InstallStateUpdatedListener? = null

    // High-priority updates (priority >= 4) that allow the IMMEDIATE type use the immediate flow.
    private fun isImmediateUpdate(appUpdateInfo: AppUpdateInfo) =
        appUpdateInfo.updatePriority() >= 4 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)

    /**
     * The only resume in this block is resumeWhenActive(false), issued before the query starts, so
     * the Boolean never carries the query outcome; the Play work goes on in the task listeners.
     */
    override suspend fun checkUpdate(
        activity: AppCompatActivity,
        isRedTip: Boolean,
        isShowLastVersion: Boolean,
        onShowRed: () -> Unit
    ): Boolean = suspendCancellableCoroutine { cont ->
        cont.resumeWhenActive(false)

        // A listener from an earlier check is unregistered from its own manager before both are
        // replaced (it is set only once a manager is).
        mInstallStateUpdatedListener?.let { mAppUpdateManager.unregisterListener(it) }
        // Creates an instance of AppUpdateManager.
        mAppUpdateManager = AppUpdateManagerFactory.create(activity)
        // Returns a task that you use to check for an update.
        val appUpdateInfoTask: Task<AppUpdateInfo> = mAppUpdateManager.appUpdateInfo

        // Create a listener to track request state updates.
        mInstallStateUpdatedListener = InstallStateUpdatedListener { state: InstallState ->
            // If the update is downloaded but not installed, complete the update.
            when (state.installStatus()) {
                // Progress is only logged; the Long counts are divided as Float, e.g. 512 of 2048
                // bytes gives 0.25, and a total of 0 yields NaN or Infinity instead of throwing.
                InstallStatus.DOWNLOADING -> {
                    val bytesDownloaded = state.bytesDownloaded()
                    val totalBytesToDownload = state.totalBytesToDownload()
                    val percent = bytesDownloaded.toFloat() / totalBytesToDownload
                    LogHelper.logd(
                        TAG, "InstallStateUpdatedListener InstallStatus.DOWNLOADING, percent = $percent"
                    )
                }
                InstallStatus.DOWNLOADED -> {
                    LogHelper.logd(TAG, "InstallStateUpdatedListener InstallStatus.DOWNLOADED")
                    // Reached only for flexible flows, since only that path registers the
                    // listener; completeUpdate asks Play to install the downloaded update.
                    mAppUpdateManager.completeUpdate()
                }
                else -> {
                    LogHelper.logd(TAG, "InstallStateUpdatedListener state.installStatus():" + state.installStatus())
                }
            }
        }

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            mAppUpdateInfo = appUpdateInfo

            when (appUpdateInfo.updateAvailability()) {
                UpdateAvailability.UPDATE_NOT_AVAILABLE -> {
                    LogHelper.logd(TAG, "UpdateAvailability.UPDATE_NOT_AVAILABLE")
                    // The toast shows only when isShowLastVersion is true; otherwise this case is
                    // just logged.
                    if (isShowLastVersion)
                        ToastUtil.showShortSucceed(ResUtil.getString(R.string.version_no_update))
                }
                UpdateAvailability.UPDATE_AVAILABLE -> {
                    // In red-tip mode an available update only triggers onShowRed: no flow starts
                    // and no listener is registered, though mAppUpdateInfo is already set.
                    if (isRedTip) {
                        onShowRed()
                        return@addOnSuccessListener
                    }
                    val updatePriority = appUpdateInfo.updatePriority()
                    // A null staleness is logged as -1; these values feed only the log line.
                    val stalenessDays = appUpdateInfo.clientVersionStalenessDays() ?: -1
                    val availableVersionCode = appUpdateInfo.availableVersionCode()
                    val isUpdateTypeAllowedImmediate = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                    LogHelper.logd(TAG, "UpdateAvailability.UPDATE_AVAILABLE updatePriority = $updatePriority, stalenessDays = $stalenessDays, availableVersionCode = ${availableVersionCode}, isUpdateTypeAllowed IMMEDIATE = $isUpdateTypeAllowedImmediate")

                    when {
                        // E.g. priority 5 with IMMEDIATE allowed takes this branch; priority 3, or
                        // priority 5 without IMMEDIATE allowed, falls to the flexible branch. No
                        // listener is registered here.
                        isImmediateUpdate(appUpdateInfo) -> {
                            // You can start an in-app update (flexible or immediate) if the update is available
                            mAppUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                activityResultLauncher,
                                AppUpdateOptions
                                    .newBuilder(AppUpdateType.IMMEDIATE)
                                    .build()
                            )
                        }

                        else -> {
                            // Before starting an update, register a listener for updates.
                            mInstallStateUpdatedListener?.let {
                                // The listener is registered before the flexible flow starts, so
                                // progress and DOWNLOADED events are not missed. Each checkUpdate
                                // call unregisters the previous listener before replacing it, and
                                // onDestroy unregisters the latest one.
                                mAppUpdateManager.registerListener(it) //视情况移除，要不要提供给调用方移除？
                            }

                            // In the flexible flow Play downloads in the background, and the
                            // DOWNLOADED case in the listener finishes the install.
                            mAppUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                activityResultLauncher,
                                AppUpdateOptions
                                    .newBuilder(AppUpdateType.FLEXIBLE)
                                    .build()
                            )
                        }
                    }
                }
                // These states are only logged; no flow is started or resumed.
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                    LogHelper.logd(TAG, "UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS")
                }
                UpdateAvailability.UNKNOWN -> {
                    LogHelper.logd(TAG, "UpdateAvailability.UNKNOWN")
                }
            }
        }
    }

    /**
     * AndroidX allows registerForActivityResult only before the activity is STARTED, so this must
     * run early; calling it again replaces the launcher and adds another destroy observer.
     */
    override fun init(activity: AppCompatActivity, onReject: () -> Unit) {
        activityResultLauncher =
            activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
                when (it.resultCode) {
                    Activity.RESULT_OK -> {
                        // 应用内更新流程
                        // 应用内更新开始后，Google Play 会显示界面，其中包含用户需要授权的应用内更新流程的相关信息。例如，界面可能会显示将要下载的更新大小、用户可能会因更新而丢失的数据，以及其他步骤（所有这些都由 Google Play 处理）。
                        LogHelper.logd(TAG, "activityResultLauncher RESULT_OK")
                    }
                    // A cancelled immediate flow goes to onReject, judged from the last fetched
                    // info; a cancelled flexible flow is only logged.
                    Activity.RESULT_CANCELED -> {
                        /**
                         * 如果用户拒绝或取消更新流程，那么 RESULT_CANCELED。您可以重新启动更新流程。用户随时都可以在应用的设置中手动检查可用更新。
                         */
                        /**
                         * 如果用户拒绝或取消即时更新流程，那么 RESULT_CANCELED。
                        您可以重新启动更新流程，也可以回退到灵活更新。
                         */
                        LogHelper.logd(TAG, "activityResultLauncher RESULT_CANCELED")

                        // This is the info from the most recent query, so if another check ran
                        // after this flow started, the decision follows the newer info.
                        mAppUpdateInfo?.let { appUpdateInfo ->
                            if (isImmediateUpdate(appUpdateInfo)) {
                                onReject()
                            }
                        }
                    }
                    // A failure follows the same rule as a cancellation: onReject fires only when
                    // the last info qualifies as immediate.
                    ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                        LogHelper.logd(TAG, "activityResultLauncher RESULT_IN_APP_UPDATE_FAILED")

                        /**
                         * 需要重新开始更新流程。
                        更新流程失败时的两种常见错误情况：
                        用户已经更新为某个版本的应用。通过将设备上当前安装的应用的 versionCode 与 AppUpdateInfo.availableVersionCode() 中包含的值进行较量，您可以检查是否存在这种情况。
                        用户不再可用于更新流程。例如，如果更新是在后台下载的，并且用户选择在短时间内关闭 Google Play 商店，那么该用户可能就无法用于更新流程。
                         */
                        mAppUpdateInfo?.let { appUpdateInfo ->
                            if (isImmediateUpdate(appUpdateInfo)) {
                                onReject()
                            }
                        }
                    }
                }
            }

        // Unregister the install state listener when the activity is destroyed.
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Unregisters from the current manager only; when no check ran, the listener is null
            // and the lateinit manager is never read. The observer then removes itself, so it
            // fires once.
            override fun onDestroy(owner: LifecycleOwner) {
                super.onDestroy(owner)
                mInstallStateUpdatedListener?.let {
                    mAppUpdateManager.unregisterListener(it)
                }
                activity.lifecycle.removeObserver(this)
            }
        })
    }

    companion object {
        private const val TAG = "GlobalAppUpdateManager"
    }

}

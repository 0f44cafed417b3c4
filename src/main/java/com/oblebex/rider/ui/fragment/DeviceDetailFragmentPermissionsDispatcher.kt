/*
 * Guards two DeviceDetailFragment methods behind runtime permissions: location for
 * checkPermissionState, and the three Bluetooth permissions for checkPermissionStateAndroid12.
 * Each entry function runs its method at once when every permission is held. When the system asks
 * for a rationale, it shows the fragment's rationale; otherwise it requests the permissions under
 * its own code. The fragment has to pass its permission results to onRequestPermissionsResult
 * here, where the request code picks the permission set and its granted, denied and
 * never-ask-again handlers.
 */
@file:JvmName("DeviceDetailFragmentPermissionsDispatcher")

package com.oblebex.rider.ui.fragment

import android.Manifest
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.PermissionUtils

// Written by hand: PermissionsDispatcher's annotation processor (which makes this file from the screen's
// permission methods) does not run in this build. Location below Android 12, Bluetooth from Android 12.

private const val REQUEST_CHECK_PERMISSION_STATE = 0
/**
 * The two codes only need to differ, so the result callback can tell the two sets apart.
 */
private const val REQUEST_CHECK_PERMISSION_STATE_ANDROID12 = 1
private val PERMISSION_CHECK_PERMISSION_STATE =
    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
private val PERMISSION_CHECK_PERMISSION_STATE_ANDROID12 =
    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)

/** Runs [DeviceDetailFragment.checkPermissionState] once location may be used, asking for it first. */
fun DeviceDetailFragment.checkPermissionStateWithPermissionCheck() {
    val activity = requireActivity()
    when {
        // hasSelfPermissions is true only when all of the listed permissions are granted.
        PermissionUtils.hasSelfPermissions(activity, *PERMISSION_CHECK_PERMISSION_STATE) -> checkPermissionState()
        // The rationale gets a Request: proceed asks again with the same code, and cancel shows
        // the denial.
        PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_CHECK_PERMISSION_STATE) ->
            showRationale(Request(this, PERMISSION_CHECK_PERMISSION_STATE, REQUEST_CHECK_PERMISSION_STATE, ::showDenied))
        else -> requestPermissions(PERMISSION_CHECK_PERMISSION_STATE, REQUEST_CHECK_PERMISSION_STATE)
    }
}

/** Runs [DeviceDetailFragment.checkPermissionStateAndroid12] once Bluetooth may be used, asking for it first. */
fun DeviceDetailFragment.checkPermissionStateAndroid12WithPermissionCheck() {
    val activity = requireActivity()
    when {
        PermissionUtils.hasSelfPermissions(activity, *PERMISSION_CHECK_PERMISSION_STATE_ANDROID12) -> checkPermissionStateAndroid12()
        PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_CHECK_PERMISSION_STATE_ANDROID12) ->
            showRationaleAndroid12(Request(this, PERMISSION_CHECK_PERMISSION_STATE_ANDROID12, REQUEST_CHECK_PERMISSION_STATE_ANDROID12, ::showDeniedAndroid12))
        else -> requestPermissions(PERMISSION_CHECK_PERMISSION_STATE_ANDROID12, REQUEST_CHECK_PERMISSION_STATE_ANDROID12)
    }
}

/** The outcome of a request made above: the method, or the denial, or the never-ask-again handling. */
fun DeviceDetailFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // Results with any other request code are ignored.
    when (requestCode) {
        REQUEST_CHECK_PERMISSION_STATE -> onResult(
            grantResults, PERMISSION_CHECK_PERMISSION_STATE, ::checkPermissionState, ::showDenied, ::onNeverAskAgain,
        )
        REQUEST_CHECK_PERMISSION_STATE_ANDROID12 -> onResult(
            grantResults, PERMISSION_CHECK_PERMISSION_STATE_ANDROID12, ::checkPermissionStateAndroid12, ::showDeniedAndroid12,
            ::onNeverAskAgainAndroid12,
        )
    }
}

private fun DeviceDetailFragment.onResult(
    grantResults: IntArray,
    permissions: Array<String>,
    granted: () -> Unit,
    denied: () -> Unit,
    neverAsk: () -> Unit,
) = when {
    // verifyPermissions checks that every entry of grantResults is granted.
    PermissionUtils.verifyPermissions(*grantResults) -> granted()
    // If a rationale may still be shown after a refusal, the user can be asked again, so this
    // counts as a plain denial; otherwise the system no longer shows the prompt.
    PermissionUtils.shouldShowRequestPermissionRationale(this, *permissions) -> denied()
    else -> neverAsk()
}

/**
 * The PermissionRequest handed to the rationale UI, tied to one permission set and its request
 * code.
 */
private class Request(
    private val fragment: DeviceDetailFragment,
    private val permissions: Array<String>,
    private val requestCode: Int,
    private val onCancel: () -> Unit,
) : PermissionRequest {
    override fun proceed() = fragment.requestPermissions(permissions, requestCode)

    override fun cancel() = onCancel()
}

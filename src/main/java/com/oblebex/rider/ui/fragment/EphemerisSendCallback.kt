package com.oblebex.rider.ui.fragment

import androidx.core.util.Consumer
import com.oblebex.rider.utils.FileSendHelper

/**
 * The satellite-data send of the device screen: progress into its dialog (after the 10 of the download), then
 * the server told the device has the data, and the dialog shows the new validity, or the failure.
 */
class EphemerisSendCallback(private val fragment: DeviceDetailFragment) : FileSendHelper.SendCallback {
    override fun onProgress(progress: Int) {
        fragment.mEphemerisUpdateDialog?.updateProgress(10 + progress * 9 / 10)
    }

    override fun onSuccess() {
        fragment.mGlobalViewModel.saveGNSSInfo(
            Consumer { fragment.mEphemerisUpdateDialog?.updateSuccess(it) },
            Consumer { fragment.mEphemerisUpdateDialog?.updateFail() },
        )
    }

    override fun onFail(error: Throwable) {
        fragment.mEphemerisUpdateDialog?.updateFail()
    }
}

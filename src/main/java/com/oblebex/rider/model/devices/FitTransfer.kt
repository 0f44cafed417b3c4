package com.oblebex.rider.model.devices

/** The device's list of its ride files, fetched like any file. */
const val FIT_LIST_FILE_NAME = "filelist.txt"

/** The steps of receiving one file from the device. */
enum class FileReceiveState {
    STATE_INIT, STEP0_GET_DEVICE_STATUS, STEP1_CHECK_FILE_EXIST, STEP2_GET_FILE_SIZE, STEP3_RECEIVE_STX_DATA,
    STEP5_EOT1, STEP6_EOT2,
}

/** How one file download ended. */
data class DownLoadFitFileResult(val fileName: String, val filePath: String, val success: Boolean)

/** Percent done of the file being synced. */
data class SyncFitFileProgress(val progress: Int, val fileName: String)

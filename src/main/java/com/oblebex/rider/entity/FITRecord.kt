package com.oblebex.rider.entity

/**
 * A ride file on the device: its name and size, and its sync state, progress and local copy.
 */
class FITRecord(val name: String, val size: String, val sizeBytes: Int) {
    var state: SyncState? = null
    var appActivity: Record? = null
    var uploadProgress: Int = 0
    var fitFilePath: String? = null
    var manualSync: Boolean = false
    var badFit: Boolean = false
}

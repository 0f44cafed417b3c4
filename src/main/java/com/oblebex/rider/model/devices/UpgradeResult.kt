package com.oblebex.rider.model.devices

/** How a firmware upgrade of the device at [address] ended: [state] is M1ViewModel's UPGRADE_SUCCESS or UPGRADE_FAIL. */
data class UpgradeResult(val address: String, val state: Int, val error: String? = null)

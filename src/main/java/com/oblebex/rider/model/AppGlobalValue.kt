package com.oblebex.rider.model

import com.oblebex.rider.entity.BaseInfo

/**
 * What the app holds about the connected device while it runs.
 */
object AppGlobalValue {
    /** The M5/M7's last base info (state and rider settings); null until read or after a reset. */
    var m5BaseInfo: BaseInfo? = null
}

package com.oblebex.rider.model

import com.oblebex.rider.entity.BaseInfo
import com.oblebex.rider.entity.pageconfig.M5ConfigParent

/**
 * What the app holds about the connected device while it runs.
 */
object AppGlobalValue {
    /** The M5/M7's last base info (state and rider settings); null until read or after a reset. */
    var m5BaseInfo: BaseInfo? = null

    /** The catalog of the data fields an M5 page can show; null until loaded. */
    var m5ConfigList: List<M5ConfigParent>? = null
}

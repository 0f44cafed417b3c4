package com.oblebex.rider.extensions

import android.os.SystemClock
import android.view.View

/** Wraps a click action so that calls within [interval] ms of the last one that ran are dropped. */
fun debounce(interval: Long, action: (View) -> Unit): (View) -> Unit {
    var last = 0L
    return { view ->
        val now = SystemClock.elapsedRealtime()
        if (last == 0L || now - last >= interval) {
            last = now
            action(view)
        }
    }
}

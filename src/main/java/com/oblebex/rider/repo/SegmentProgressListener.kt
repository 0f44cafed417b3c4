/*
 * Implements a_2.b by forwarding each onProgressUpdate value unchanged to the lambda given at
 * construction.
 */
package com.oblebex.rider.repo

import t0.a_2

/**
 * 分段上传进度回调
 */
private class SegmentProgressListener(private val progressCallback: (Int) -> Unit) :
    a_2.b {
    override fun onProgressUpdate(progress: Int) {
        progressCallback(progress)
    }
}

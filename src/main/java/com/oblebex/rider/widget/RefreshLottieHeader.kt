/*
 * A SmartRefreshLayout header showing a looping Lottie animation centred in it. The layout calls
 * onStartAnimator when refreshing starts and onFinish when it ends, and these start and stop the
 * loop.
 */
package com.oblebex.rider.widget

import android.content.Context
import android.view.Gravity
import android.widget.RelativeLayout
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.oblebex.rider.R
import com.oblebex.rider.extensions.getDp
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.simple.SimpleComponent

/**
 * The pull-to-refresh header: an animation that runs while the list reloads.
 */
open class RefreshLottieHeader(context: Context) : SimpleComponent(context, null, 0), RefreshHeader {
    private val animation = LottieAnimationView(context).apply {
        setAnimation(R.raw.loading_circle)
        // The infinite repeat keeps the animation playing however long the reload takes; only
        // cancelAnimation in onFinish stops it.
        repeatCount = LottieDrawable.INFINITE
    }

    init {
        gravity = Gravity.CENTER
        addView(animation, RelativeLayout.LayoutParams(48.getDp(), 48.getDp()).apply { addRule(CENTER_IN_PARENT) })
        minimumHeight = 64.getDp()
    }

    override fun onStartAnimator(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {
        animation.playAnimation()
    }

    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        animation.cancelAnimation()
        // Returns the base class's result unchanged, which the layout uses as the delay before
        // closing the header.
        return super.onFinish(refreshLayout, success)
    }
}

package com.oblebex.rider.extensions

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import kotlin.math.roundToInt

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

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.visibleGone() {
    visibility = View.GONE
}

fun View.inVisible() {
    visibility = View.INVISIBLE
}

/** Density-independent pixels to pixels. */
fun Int.getDp(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()

/** Density-independent pixels to pixels, by [context]'s density. */
fun dp(value: Int, context: Context): Int = (value * context.resources.displayMetrics.density).roundToInt()

@JvmName("intDp")
fun Int.dp(context: Context): Int = dp(this, context)

fun Float.dp(context: Context): Int = (this * context.resources.displayMetrics.density).roundToInt()

/** Enables the view, or disables it and shows it faded. */
fun View.enableAlpha(enable: Boolean) {
    isEnabled = enable
    alpha = if (enable) 1f else 0.4f
}

/** Wobbles the view until [stopShakeAnimation] is given the returned animator. */
fun View.startShakeAnimation(): ObjectAnimator = ObjectAnimator.ofFloat(this, View.ROTATION, -1.5f, 1.5f).apply {
    duration = 120
    repeatCount = ValueAnimator.INFINITE
    repeatMode = ValueAnimator.REVERSE
    start()
}

fun View.stopShakeAnimation(animator: ObjectAnimator?) {
    animator?.cancel()
    rotation = 0f
}

/** Keeps the screen on (or lets it sleep again). */
fun Activity.setKeepScreenOn(on: Boolean) {
    if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}

fun Context.showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

fun Fragment.showToast(message: String) = requireContext().showToast(message)

/** Shows an alert with [message], set up by [config]. */
fun Fragment.alertDialog(message: String, config: AlertDialog.Builder.() -> Unit): AlertDialog =
    AlertDialog.Builder(requireContext()).setMessage(message).apply(config).show()

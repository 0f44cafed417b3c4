package com.oblebex.rider.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.oblebex.rider.R
import com.oblebex.rider.model.DeviceType

/**
 * A device's battery: an icon for its kind (computer or sensor) and the percentage left, the icon red when low.
 */
class BatteryContainerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    private val icon = ImageView(context).apply { setImageResource(R.drawable.ic_battery) }
    // beside the icon, a quarter of its width away
    private val percent = TextView(context).apply { setPaddingRelative((6 * resources.displayMetrics.density).toInt(), 0, 0, 0) }

    init {
        gravity = Gravity.CENTER_VERTICAL
        addView(icon)
        addView(percent)
    }

    fun setBattery(battery: Int) {
        percent.text = context.getString(R.string.battery_percent, battery)
        icon.setImageResource(if (battery < LOW) R.drawable.ic_battery_low else R.drawable.ic_battery)
    }

    fun setDeviceType(type: DeviceType) {
        contentDescription = type.value
    }

    private companion object {
        const val LOW = 20
    }
}

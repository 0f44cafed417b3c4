package com.oblebex.rider

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.contrarywind.view.WheelView
import com.oblebex.rider.model.DeviceType
import com.oblebex.rider.ui.activity.MainActivity
import com.oblebex.rider.ui.dialog.DatePickFragment
import com.oblebex.rider.ui.dialog.SinglePickDialog
import com.oblebex.rider.ui.dialog.TypeAdapter
import com.oblebex.rider.widget.CustomSeekBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** The app's pickers and list rows, each on the main screen, used as a rider would. */
class PickersTest : AppTest() {
    private val main by lazy { launch(MainActivity::class.java) }

    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))

    /** Drags [view] from ([x1], [y1]) to ([x2], [y2]) with one finger. */
    private fun drag(view: View, x1: Float, y1: Float, x2: Float, y2: Float) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1)
        touch(view, MotionEvent.ACTION_MOVE, x2, y2)
        touch(view, MotionEvent.ACTION_UP, x2, y2)
    }

    @Test
    fun singlePickerGivesTheValueTurnedTo() {
        var picked: String? = null
        SinglePickDialog(main, "Gear", "teeth", "12", arrayListOf("11", "12", "13", "14")) { picked = it }.show()
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        val wheel = descendants(root).filterIsInstance<WheelView>().single()
        pause()
        // up by two rows (a row is twice the text height)
        drag(wheel, 10f, 200f, 10f, 200f - 4.5f * 20 * app.resources.displayMetrics.scaledDensity)
        tapText(root, "Done")
        assertEquals("14", picked)
    }

    @Test
    fun datePickerStartsAtTheGivenDateAndGivesIt() {
        var picked: Triple<Int, Int, Int>? = null
        DatePickFragment(main, "1990", "12", "05") { y, m, d -> picked = Triple(y, m, d) }.show()
        pause()
        tapText(ShadowDialog.getLatestDialog().window!!.decorView, "Done")
        assertEquals(Triple(1990, 12, 5), picked)
        // with no day given, the day wheel starts at today's day
        DatePickFragment(main, "1990", "12", "") { y, m, d -> picked = Triple(y, m, d) }.show()
        pause()
        tapText(ShadowDialog.getLatestDialog().window!!.decorView, "Done")
        assertEquals(Triple(1990, 12, java.util.Calendar.getInstance()[java.util.Calendar.DAY_OF_MONTH]), picked)
    }

    @Test
    fun typeRowsShowTheirDeviceAndGiveItWhenTapped() {
        var tapped: DeviceType? = null
        val list = RecyclerView(main).apply {
            layoutManager = LinearLayoutManager(main)
            adapter = TypeAdapter(main, arrayListOf(DeviceType.M5, DeviceType.P2)) { tapped = it }
        }
        main.setContentView(list)
        pause()
        assertEquals(listOf("M5", "P2"), texts(list))
        list.getChildAt(1).performClick()
        assertEquals(DeviceType.P2, tapped)
    }

    @Test
    fun seekBarKeepsItsValueInRangeAndFollowsTheFinger() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.max, "100").addAttribute(R.attr.progress, "50").build()
        val bar = CustomSeekBar(main, attrs)
        val heard = mutableListOf<Pair<Int, Boolean>>()
        bar.setProgressListener { _, progress, fromUser -> heard += progress to fromUser }
        main.setContentView(bar)
        pause()
        bar.setProgress(150f)
        assertEquals(100f, bar.progress)
        // drawn, as the screen draws it
        bar.draw(Canvas(Bitmap.createBitmap(bar.width, bar.height, Bitmap.Config.ARGB_8888)))
        // a touch far left of the thumb (drawn at the end of the track) does not take it
        drag(bar, 0f, bar.height / 2f, bar.width / 2f, bar.height / 2f)
        assertEquals(100f, bar.progress)
        // from the thumb to the track's start
        drag(bar, bar.thumbCenterX, bar.height / 2f, 0f, bar.height / 2f)
        assertEquals(0f, bar.progress)
        assertEquals(listOf(100 to false, 0 to true), heard)
    }
}

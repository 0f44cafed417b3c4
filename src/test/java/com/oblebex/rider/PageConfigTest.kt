/*
 * Exercises the M5 data-page editor. open() registers a rider, binds and connects an M5, waits for
 * the page-configuration row to become usable, and follows the menu into the named page. Each test
 * then taps the page's cells or its action button and answers the dialogs. It checks both the cell
 * texts on screen and the page ids the device holds, read back through deviceIds. Tapping one cell
 * and then another swaps the two, while two taps on the same cell open the field picker.
 */
package com.oblebex.rider

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.oblebex.rider.model.DeviceType
import com.oblebex.rider.ui.activity.pageconfig.M5PageConfigActivity
import com.oblebex.rider.ui.activity.pageconfig.M5PageConfigMenuActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** The M5's data pages, reached from the device screen's page row, with the device stand-in connected. */
class PageConfigTest : BoundDeviceTest() {
    /**
     * Set by open(); every helper below reads it, so open() must run first in each test.
     */
    private lateinit var page: M5PageConfigActivity

    private val cells: RecyclerView get() = page.findViewById(R.id.recycler_view)

    /** Opens the page named [name] from the device screen's page-configuration row. */
    private fun open(name: String) {
        registerAccount("rider@mail.com", "password1")
        val screen = bound(DeviceType.M5, "OBLEBEX M5 AB123")
        connected(screen)
        // The row stays dimmed until the connection is ready; an alpha of exactly 1 marks it
        // usable.
        waitUntil("the menus to be usable") { screen.mBinding.tvMenuPageConfig.alpha == 1f }
        screen.mBinding.tvMenuPageConfig.performClick()
        val menu = follow(screen.requireActivity()) as M5PageConfigMenuActivity
        waitUntil("the pages") { name in texts(menu.mBinding.pageList) }
        tapText(menu.mBinding.pageList, name)
        page = follow(menu) as M5PageConfigActivity
        // More than one child means cells past the first are laid out, so cell() can find them.
        waitUntil("the cells") { cells.childCount > 1 }
    }

    /**
     * Picks the first laid-out cell having a text that starts with the prefix, so "Alt" matches
     * "Alt m"; first() throws if no visible cell matches.
     */
    private fun cell(text: String): View =
        (0 until cells.childCount).map { cells.getChildAt(it) }.first { view -> texts(view).any { it.startsWith(text) } }

    /**
     * Reads pages[kind][index].pageIds from the device's JSON as a list of ints in slot order.
     */
    private fun deviceIds(kind: String, index: Int = 0): List<Int> =
        computer.pages.getJSONArray(kind).getJSONObject(index).getJSONArray("pageIds").let { ids -> (0 until ids.length()).map { ids.getInt(it) } }

    @Test
    fun cellIsChangedThenSwappedOnTheDevice() {
        open("Ride page 1")
        cell("Dist").performClick()
        cell("Dist").performClick()
        dialogWith("Altitude", tap = "Altitude")
        waitUntil("the new field") { texts(cells).contains("Alt m") }
        // Only the second slot changed, to 8, the id the device now holds for Altitude.
        assertEquals(listOf(1, 8, 3, 4, 5), deviceIds("OUTDOOR_RIDE"))
        cell("Speed").performClick()
        cell("Alt").performClick()
        // Tapping Speed then Alt swaps the first two slots: 1,8 becomes 8,1 while the other three
        // stay put.
        waitUntil("the swap") { deviceIds("OUTDOOR_RIDE") == listOf(8, 1, 3, 4, 5) }
        waitUntil("the swap on screen") { texts(cells).filter { it.endsWith("m") || it.endsWith("km/h") }.take(2) == listOf("Alt m", "Speed km/h") }
    }

    @Test
    fun swapThatTheDeviceRefusesChangesNothing() {
        open("Workout page 1")
        cell("Step").performClick()
        cell("Power").performClick()
        waitUntil("the refusal") { latestToast() == "These two cannot be swapped" }
        // After the refusal toast the device ids are exactly as before the two taps.
        assertEquals(listOf(59, 7, 6, 3, 2), deviceIds("STAGE"))
    }

    @Test
    fun layoutIsChangedAndOnlyOneLapPageAllowed() {
        open("Ride page 1")
        page.mBinding.tvAction.performClick()
        dialogWith("10A", tap = "Lap")
        tapText(ShadowDialog.getLatestDialog().window!!.decorView, "Confirm")
        // The device takes the lap layout as pageType 12, and its ids become 47,1,2,3,4.
        waitUntil("the lap page") { computer.pages.getJSONArray("OUTDOOR_RIDE").getJSONObject(0).getInt("pageType") == 12 }
        assertEquals(listOf(47, 1, 2, 3, 4), deviceIds("OUTDOOR_RIDE"))
        waitUntil("the lap page on screen") { texts(cells).any { it.startsWith("Lap") } }
        page.mBinding.tvAction.performClick()
        dialogWith("10A")
        val lap = descendants(ShadowDialog.getLatestDialog().window!!.decorView).first { it is android.widget.TextView && it.text == "Lap" }
        // With a lap page already present, the Lap choice in the layout dialog is disabled.
        assertFalse(lap.isEnabled)
    }

    @Test
    fun fieldNeedingFtpAsksForItFirst() {
        open("Ride page 1")
        cell("Time").performClick()
        cell("Time").performClick()
        dialogWith("Percent of FTP", tap = "Percent of FTP")
        dialogWith("Complete your profile", tap = "Set it")
        dialogWith("FTP", tap = "Done")
        waitUntil("the field") { texts(cells).contains("%FTP %") }
        // The FTP dialog is confirmed without typing, so 200 is the value it held, and that value
        // reaches both the device settings and the rider's server profile.
        assertEquals(200, computer.settings.getInt("ftp"))
        assertEquals(200, await { com.oblebex.rider.model.UserViewModel().getUserInfoSuspend(null, false) }?.ftp)
        // The third slot, where the Time cell sat, now holds 31.
        assertEquals(listOf(1, 2, 31, 4, 5), deviceIds("OUTDOOR_RIDE"))
    }
}

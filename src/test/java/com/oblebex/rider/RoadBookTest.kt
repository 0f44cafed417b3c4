/*
 * Tests MainActivity's road-book tab against road books published on the test server and a
 * simulated GPS fix in Munich. The activity controller is built lazily, so roadBookTab can grant
 * location permissions and post the fix before MainActivity is set up. It then opens the tab and
 * waits for its RoadBookFragment. Tests publish road books at known offsets from the fix and check
 * the rows shown and the paging through the refresh layout. They also cover the placeholders for
 * no results and for refused location, and the intents each entry starts.
 */
package com.oblebex.rider

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.recyclerview.widget.RecyclerView
import com.oblebex.rider.ui.activity.MainActivity
import com.oblebex.rider.ui.activity.MyRoadBookActivity
import com.oblebex.rider.ui.activity.RoadBookActivity
import com.oblebex.rider.ui.activity.RoadBookDetailActivity
import com.oblebex.rider.ui.activity.SearchRoadBookActivity
import com.oblebex.rider.ui.fragment.RoadBookFragment
import com.oblebex.rider.databinding.FragmentRoadBookBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity's road-book tab, with the phone's location provider at a place in Munich. */
class RoadBookTest : AppTest() {
    /**
     * The rider's position; the nearby road books and the expected "lat" extras are all derived
     * from these coordinates.
     */
    private val here = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 48.137
        longitude = 11.575
        // Stamped with the current time, so the fix does not carry a time of zero.
        time = System.currentTimeMillis()
    }
    /**
     * Lazy, so the first use of the controller creates and sets up MainActivity, which comes after
     * any permission grant and fix in roadBookTab.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }

    /**
     * Hands the fix to the shadow LocationManager, which passes it on as a GPS-provider update.
     */
    private fun locate() = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(here)

    /** The tab, opened with the phone already located (or, with [located] false, with no fix yet). */
    private fun roadBookTab(grant: Boolean = true, located: Boolean = true): FragmentRoadBookBinding {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        if (located) locate()
        controller.get().mBinding.tabRoadBook.performClick()
        var fragment: RoadBookFragment? = null
        // The predicate stores the fragment as a side effect, so once waitUntil returns, fragment
        // is set and the !! below holds.
        waitUntil("the tab") { controller.get().supportFragmentManager.fragments.filterIsInstance<RoadBookFragment>().firstOrNull()?.also { fragment = it } != null }
        return fragment!!.mBinding
    }

    private fun shown(list: RecyclerView) = texts(list)

    /** Road books at growing distances north of the rider, the nearest first. */
    private fun publishAround(count: Int) = (1..count).forEach {
        // Each step of 0.01 degrees of latitude is about 1.1 km further north, so Loop 1 is
        // nearest and the rows follow the numbering.
        server.roadBooks.publish("Loop $it", here.latitude + it * 0.01, here.longitude, distance = 42_195.0, elevation = 480.0)
    }

    @Test
    fun tabShowsTheRoadBooksNearTheRider() {
        server.roadBooks.publish("Far away", 52.52, 13.40)
        publishAround(3)
        val tab = roadBookTab()
        waitUntil("the road books") { shown(tab.recyclerView).contains("Loop 1") }
        // 42,195 m rounds to 42.2 km in each row's second text, shown with the 480 m climb.
        assertEquals(listOf("Loop 1", "42.2 km · 480 m climb", "Loop 2"), shown(tab.recyclerView).take(3))
        assertEquals(4, tab.recyclerView.adapter!!.itemCount)
    }

    @Test
    fun loadMoreShowsTheNextPageThenNoMore() {
        publishAround(12)
        val tab = roadBookTab(located = false)
        // no fix yet: the tab waits for one
        pause()
        locate()
        // With twelve published, the first page holds ten and load-more brings the remaining two,
        // for twelve items.
        waitUntil("the first page") { tab.recyclerView.adapter!!.itemCount == 10 }
        tab.smartRefreshLayout.autoLoadMore()
        waitUntil("the second page") { tab.recyclerView.adapter!!.itemCount == 12 }
        waitUntil("the end of the list") { "No more road books" in texts(tab.smartRefreshLayout) }
    }

    @Test
    fun emptyNextPageKeepsTheRoadBooksShown() {
        publishAround(12)
        val tab = roadBookTab()
        waitUntil("the first page") { tab.recyclerView.adapter!!.itemCount == 10 }
        // the two farther road books are gone by the time the next page is asked for
        server.route("roadbook/hot") { mapOf("records" to emptyList<Any>(), "current" to 2, "pages" to 2) }
        tab.smartRefreshLayout.autoLoadMore()
        waitUntil("the end of the list") { "No more road books" in texts(tab.smartRefreshLayout) }
        assertEquals(10, tab.recyclerView.adapter!!.itemCount)
        assertEquals("Loop 1", shown(tab.recyclerView).first())
    }

    @Test
    fun leavingBeforeAFixStopsWaitingForIt() {
        roadBookTab(located = false)
        pause()
        // Drives the activity to destroyed while the tab is still waiting for a fix; the test
        // passes if the later fix raises nothing.
        controller.pause().stop().destroy()
        // a fix that comes after the screen is gone reaches nothing of it
        locate()
        pause()
    }

    @Test
    fun noRoadBooksShowTheEmptyPlaceholder() {
        val tab = roadBookTab()
        waitUntil("the placeholder") { shown(tab.recyclerView) == listOf("No road books near you yet") }
    }

    @Test
    fun refusedLocationShowsItsPlaceholderUntilAllowedInTheSettings() {
        publishAround(1)
        val tab = roadBookTab(grant = false)
        val request = shadowOf(controller.get()).lastRequestedPermission
        // Every requested permission is reported denied, and the result goes straight to the
        // activity as the system dialog would deliver it.
        val refused = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused)
        waitUntil("the placeholder") { "Road books near you need your location" in shown(tab.recyclerView) }
        tapText(tab.recyclerView, "Allow location")
        // The placeholder's button opens this app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, startedIntent(controller.get())?.action)
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Pause then resume, as returning from the settings would; with the permissions now
        // granted, the tab loads the road books.
        controller.pause().resume()
        waitUntil("the road books") { "Loop 1" in shown(tab.recyclerView) }
    }

    @Test
    fun eachEntryOpensItsScreen() {
        val id = server.roadBooks.publish("Loop 1", here.latitude, here.longitude)
        val tab = roadBookTab()
        waitUntil("the road books") { "Loop 1" in shown(tab.recyclerView) }
        (0 until tab.recyclerView.childCount).map { tab.recyclerView.getChildAt(it) }.first { "Loop 1" in texts(it) }.performClick()
        val detail = startedIntent(controller.get())!!
        assertEquals(RoadBookDetailActivity::class.java.name, detail.component?.className)
        // The row passes its road book's id under KEY_ID; the fallback of 0 makes a missing extra
        // fail the check.
        assertEquals(id, detail.getLongExtra(RoadBookDetailActivity.KEY_ID, 0))
        mapOf(
            tab.tvSearchRoadBook to SearchRoadBookActivity::class.java,
            tab.tvMyRoadBook to MyRoadBookActivity::class.java,
            tab.ibAddRoadBook to RoadBookActivity::class.java,
        ).forEach { (entry, screen) ->
            pause()
            entry.performClick()
            val intent = startedIntent(controller.get())!!
            assertEquals(screen.name, intent.component?.className)
            // Each entry passes the rider's latitude as "lat", compared with zero tolerance.
            assertEquals(here.latitude, intent.getDoubleExtra("lat", 0.0), 0.0)
        }
    }
}

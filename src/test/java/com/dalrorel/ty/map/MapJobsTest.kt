/*
 * Tests of the map pages, driven through the AMap MapView inside the activity. The device location
 * is simulated through Robolectric's LocationManager shadow, and the map object is found by
 * walking the view tree. The map's markers and camera target are read from that object. The
 * effects on the server, such as the reported location, teams and team members, are read from
 * server.state under its lock. Pages are opened by the first "地图" text or by PushRouter routes.
 */
package com.dalrorel.ty.map

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.stubs.server.map
import com.dalrorel.ty.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapJobsTest : AppTest() {
    private fun placeDevice(latitude: Double, longitude: Double) {
        // The permission is granted before the fix is simulated; the denied-permission test skips
        // this helper, so the app has to ask.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix comes from the GPS provider and carries the current time.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis() }
        )
    }

    private fun openMap() {
        // onFirst is used because the text "地图" may match more than one node.
        compose.onAllNodesWithText("地图").onFirst().performClick()
        // The wait ends only once a MapView is in the view tree, so later calls to aMap()!! do not
        // see null.
        waitUntil { aMap() != null }
    }

    /**
     * The view tree is walked depth first from the decor view inside onActivity; if several
     * MapViews exist, the last one visited wins, and null means none is attached.
     */
    private fun aMap(): AMap? {
        var map: AMap? = null
        fun find(view: View) {
            if (view is MapView) map = view.map
            if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it)) }
        }
        scenario!!.onActivity { find(it.window.decorView) }
        return map
    }

    /**
     * The titles of the markers on screen; without a map the list is empty.
     */
    private fun markers(): List<String> = aMap()?.mapScreenMarkers.orEmpty().map { it.title }

    /**
     * The last node that can scroll to a node is taken, which is the list on top.
     */
    private fun list() = compose.onAllNodes(hasScrollToNodeAction()).onLast()

    private fun serverLocation(uid: Long) = synchronized(server.state) {
        // The messages part of the server state is fetched or created with MessageState; its
        // locations map gives the latitude and longitude pair last stored for the uid.
        server.state.part("messages") { com.dalrorel.ty.stubs.server.MessageState(it) }.locations[uid]
    }

    // Jobs 1 and 2: the map moves to the device's location, reports it, and shows the owners, the teams and the
    // trip POIs of the region; the filter hides the owners.
    @Test
    fun vehicleMapShowsTheRegionAroundTheLocation() {
        signIn(1)
        placeDevice(31.2310, 121.4740)
        launch()
        openMap()
        waitUntil { markers().containsAll(listOf("小明", "周末自驾群", "外滩观景台")) }
        // "小红" must be missing: the region shows the owners around the location, not every user.
        assertFalse(markers().contains("小红"))
        // The camera must sit within 0.001 degrees of the simulated latitude.
        assertEquals(31.2310, aMap()!!.cameraPosition.target.latitude, 1e-3)
        // The server must hold the exact pair that was placed on the device.
        assertEquals(31.2310 to 121.4740, serverLocation(1))
        compose.onNodeWithContentDescription("地图筛选").performClick()
        waitForText("显示车友")
        // The first toggleable in the filter is the owners switch; the test then expects "小明" gone
        // and the team still present.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        waitUntil { "小明" !in markers() && "周末自驾群" in markers() }
    }

    // Job 2: a denied location permission leaves the map where it was and reports nothing.
    @Test
    fun deniedLocationKeepsTheMapAndReportsNothing() {
        signIn(1)
        launch()
        openMap()
        val before = aMap()!!.cameraPosition.target
        // No permission was granted, so the locate tap makes the activity request it.
        compose.onNodeWithText("定位").performClick()
        // idle lets the permission request be recorded before the shadow reads it.
        idle()
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // The last request is answered with every permission denied, and the result array is
            // sized to the request.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        waitForText("开启定位")
        assertEquals(before, aMap()!!.cameraPosition.target)
        // The server still holds the location stored for uid 1 before the test, so nothing was
        // reported.
        assertEquals(31.2304 to 121.4737, serverLocation(1))
    }

    // Job 3: the top bar's search finds places around the map and a result moves the camera there.
    @Test
    fun globalSearchMovesTheMapToThePlace() {
        placeDevice(39.9170, 116.4420)
        launch()
        openMap()
        // The search is made only once the camera has reached the device, so the places are looked
        // up around it.
        waitUntil { aMap()!!.cameraPosition.target.latitude in 39.91..39.92 }
        compose.onNodeWithContentDescription("地图搜索").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("故宫")
        waitForText("故宫博物院")
        compose.onNodeWithText("故宫博物院").performClick()
        // The longitude window is 0.0005 degrees wide, so only the picked place passes, not the
        // starting point at 116.442.
        waitUntil { aMap()!!.cameraPosition.target.longitude in 116.397..116.3975 }
    }

    // Job 6: a service type picked in the filter lists the stations near the camera and puts them on the map.
    @Test
    fun chargingStationsNearTheCamera() {
        placeDevice(39.9170, 116.4420)
        launch()
        openMap()
        waitUntil { aMap()!!.cameraPosition.target.latitude in 39.91..39.92 }
        compose.onNodeWithContentDescription("地图筛选").performClick()
        // Picking the service type starts the search around the camera.
        compose.onNodeWithText("充电站").performClick()
        waitForText("特斯拉超级充电站(侨福芳草地)")
        // The station must be a marker on the map as well as a row in the list.
        assertTrue("特斯拉超级充电站(侨福芳草地)" in markers())
    }

    // Job 4: the nearby page reports the location, lists the users and the teams; a team's detail joins it and
    // opens its chat.
    @Test
    fun nearbyUsersAndTeamsAndJoiningATeam() {
        signIn(3)
        placeDevice(31.2320, 121.4750)
        launch()
        // The "radar" key opens the nearby page, which reports the location on its own.
        PushRouter.openRoute(PushRoute.OpenHomePage("radar"))
        waitUntil { serverLocation(3) == (31.2320 to 121.4750) }
        // A "打招呼" button in the list shows that user rows have loaded.
        waitUntil { runCatching { list().performScrollToNode(hasText("打招呼")) }.isSuccess }
        compose.onNodeWithText("组队").performClick()
        waitUntil { runCatching { list().performScrollToNode(hasText("周末自驾群")) }.isSuccess }
        // onLast picks the row in the list when the team's title matches other nodes too.
        compose.onAllNodesWithText("周末自驾群").onLast().performClick()
        waitForText("加入组队")
        compose.onNodeWithText("加入组队").performClick()
        // The join must store a member row for team 301 and uid 3.
        waitUntil { synchronized(server.state) { server.state.part("messages") { com.dalrorel.ty.stubs.server.MessageState(it) }.members.any { it["team_id"].asLong == 301L && it["uid"].asLong == 3L } } }
    }

    // Job 5: a team created from the map page at the current location shows in my teams, where it is cancelled;
    // an empty title cannot be sent.
    @Test
    fun createAndCancelATeam() {
        signIn(2)
        placeDevice(31.2400, 121.4800)
        launch()
        openMap()
        compose.onNodeWithText("发起组队").performClick()
        waitForText("自定义")
        compose.onNodeWithText("自定义").performClick()
        // This 发布 has no title yet, so nothing may be sent.
        compose.onNodeWithText("发布").performClick()
        // idle lets any request finish before the teams are counted; the one team that was there
        // before stays the only one.
        idle()
        assertEquals(1, synchronized(server.state) { server.state.map().teams.size })
        // Tapping the "找搭子" choice fills the title for the second 发布.
        compose.onNodeWithText("找搭子").performClick()
        compose.onNodeWithText("发布").performClick()
        waitUntil { synchronized(server.state) { server.state.map().teams.any { it["title"].asString == "找搭子" } } }
        // The new team is the last one on the server, and its latitude comes from the device,
        // 31.24.
        val team = synchronized(server.state) { server.state.map().teams.last() }
        assertEquals(31.24, team["latitude"].asDouble, 1e-6)
        PushRouter.openRoute(PushRoute.OpenHomePage("team_list"))
        waitForText("取消组队")
        compose.onAllNodesWithText("取消组队").onFirst().performClick()
        // The team object is kept by reference, so the server's in-place change to its status
        // shows without a new lookup.
        waitUntil { synchronized(server.state) { team["status"].asString == "cancelled" } }
    }
}

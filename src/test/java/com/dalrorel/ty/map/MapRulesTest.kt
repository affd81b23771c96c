/*
 * Rules of the map view models, tested without any UI. NearbyViewModel creates teams,
 * TeamListViewModel cancels and leaves them, and EVServiceMapViewModel runs the throttled
 * automatic service search. Callbacks append their Boolean results to a list that the test waits
 * on. Then the results are compared in order, and the teams and members are read from server.state
 * under its lock.
 */
package com.dalrorel.ty.map

import com.amap.api.services.core.LatLonPoint
import com.dalrorel.ty.stubs.server.MessageState
import com.dalrorel.ty.stubs.server.map
import com.dalrorel.ty.testing.AppTest
import com.dalrorel.ty.viewmodel.EVServiceMapViewModel
import com.dalrorel.ty.viewmodel.NearbyViewModel
import com.dalrorel.ty.viewmodel.TeamListViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapRulesTest : AppTest() {
    // A team needs a known location: without one nothing is sent; signed out the server refuses it.
    @Test
    fun creatingATeamNeedsALocationAndASignedInUser() {
        // Each callback appends its result, and the test waits for two of them.
        val results = mutableListOf<Boolean>()
        val nearby = NearbyViewModel()
        // The first call comes before any location is known.
        nearby.createTeam("找搭子", "", onResult = { results += it })
        // A location is known from here on, but no user has signed in, so the server refuses the
        // second call.
        nearby.updateLocationForHomeMap(31.23, 121.47)
        nearby.createTeam("找搭子", "", onResult = { results += it })
        waitUntil { results.size == 2 }
        assertEquals(listOf(false, false), results)
        // Neither call adds a team, so the one team that was there before stays the only one.
        assertEquals(1, synchronized(server.state) { server.state.map().teams.size })
    }

    // A member leaves a team he joined; cancelling another user's team fails and keeps it open.
    @Test
    fun leavingAJoinedTeamAndCancellingAnotherUsersTeam() {
        signIn(1)
        val teams = TeamListViewModel()
        teams.loadInitial()
        // The joined list must first contain team 301, or the later check that it is empty would
        // prove nothing.
        waitUntil { teams.myJoined.value.any { it.id == 301 } }
        val results = mutableListOf<Boolean>()
        // Uid 1 belongs to team 301 but is not the team's creator, so cancelling fails and leaving
        // then succeeds, which gives [false, true].
        teams.cancelTeam(301) { results += it }
        waitUntil { results.size == 1 }
        teams.leaveTeam(301) { results += it }
        waitUntil { results.size == 2 }
        assertEquals(listOf(false, true), results)
        assertTrue(teams.myJoined.value.isEmpty())
        synchronized(server.state) {
            // The one team stays "active" after the failed cancel, and uid 1's member row is gone
            // after the leave.
            assertEquals("active", server.state.map().teams.single()["status"].asString)
            assertFalse(server.state.part("messages") { MessageState(it) }.members.any { it["team_id"].asLong == 301L && it["uid"].asLong == 1L })
        }
    }

    // The automatic service search skips a camera stop within 1.5 s of the last search, and one less than 1 km away.
    @Test
    fun automaticServiceSearchIsThrottled() = runBlocking {
        val services = EVServiceMapViewModel()
        val supercharger = LatLonPoint(39.9170, 116.4420)
        val palace = LatLonPoint(39.9163, 116.3971)
        // The clock is moved on 2 s before the first call, so that call is more than 1.5 s after
        // the clock's start.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        // The palace point has no station near it, so this search runs and finds nothing.
        services.autoSearchNearbyServices(app, palace, 1.0)
        // This call comes at once after the last one, within 1.5 s, so it is skipped even though
        // the station is near.
        services.autoSearchNearbyServices(app, supercharger, 1.0)
        assertTrue(services.searchResults.value.isEmpty())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        // After 2 s more, this point is about 0.0037 degrees of latitude and 0.0029 of longitude
        // from the palace, roughly 0.5 km, which is under 1 km, so it is skipped.
        services.autoSearchNearbyServices(app, LatLonPoint(39.9200, 116.4000), 1.0)
        assertTrue(services.searchResults.value.isEmpty())
        // The skipped calls did not count as searches: the palace search was about 2 s ago and
        // about 3.8 km away, so this one runs and finds the station.
        services.autoSearchNearbyServices(app, supercharger, 1.0)
        assertEquals(listOf("特斯拉超级充电站(侨福芳草地)"), services.searchResults.value.map { it.name })
    }
}

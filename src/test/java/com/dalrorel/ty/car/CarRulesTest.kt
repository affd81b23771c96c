package com.dalrorel.ty.car

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.stubs.server.TeslaState
import com.dalrorel.ty.utils.NotificationManager
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class CarRulesTest : CarTest() {
    // Signed out, the card shows the demo vehicle and asks to sign in.
    @Test
    fun signedOutShowsDemoVehicle() {
        openCarTab(uid = null, shown = "演示车")
        compose.onNodeWithText("立即登录").assertExists()
        // The card's trip figures are the active demo trip's (18.4 km), not the finished one's (36.2 km).
        waitForText("18.4 km")
        compose.onNodeWithText("36.2 km", substring = true).assertDoesNotExist()
    }

    // An active trip whose times come as ISO-8601 instants shows its driving time, not a time counted from midnight.
    @Test
    fun activeTripWithInstantTimesShowsItsDrivingTime() {
        val started = Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(40 * 60)
        synchronized(server.state) {
            tesla.trips += JsonObject().apply {
                addProperty("id", 503); addProperty("user_id", 2); addProperty("car_id", "tesla-car-2"); addProperty("trip_status", "active")
                addProperty("distance_meters", 5000); addProperty("started_at", started.toString())
                addProperty("last_recorded_at", started.plusSeconds(40 * 60).toString())
            }
        }
        openCarTab()
        waitForText("40分")
    }

    // Unbinding (after the confirm) drops the account on the server and the card falls back to the demo vehicle.
    @Test
    fun unbindFallsBackToDemoVehicle() {
        openCarTab()
        compose.onNodeWithText("解绑特斯拉").performClick()
        compose.onNodeWithText("确定").performClick()
        waitForText("演示车")
        waitForText("认证特斯拉")
        assertFalse(synchronized(server.state) { 2L in tesla.accounts })
    }

    // A sleeping vehicle refuses commands; a tap on its status wakes it, and then the command goes through.
    @Test
    fun sleepingVehicleTakesCommandsOnlyAfterWakeUp() {
        synchronized(server.state) { tesla.accounts[3] = TeslaState.Account(tesla.ownedBy(3)) }
        openCarTab(uid = 3, shown = "58%")
        scrollTo(hasContentDescription("上锁")).performClick()
        waitForText("车辆处于休眠状态，请先唤醒车辆")
        NotificationManager.hideNotification()
        scrollTo(hasText("休眠中", substring = true)).performClick()
        waitForText("驻车")
        scrollTo(hasContentDescription("上锁")).performClick()
        waitUntil { synchronized(server.state) { tesla.vehicles.getValue("tesla-car-3").getAsJsonObject("detail").get("carLocked").asBoolean } == false }
    }

    // Dragging a control one cell on in the edit sheet (opened by a long press) saves the new order.
    @Test
    fun quickControlEditSavesOrder() {
        openCarTab()
        scrollTo(hasContentDescription("上锁")).performTouchInput { longClick() }
        waitForText("拖动可改变顺序")
        compose.onNodeWithText("上锁").performTouchInput {
            down(center)
            advanceEventTime(1_000)
            repeat(10) { moveBy(Offset(10f, 0f)) }
            up()
        }
        val settings = { synchronized(server.state) { server.state.part("user_settings") { mutableListOf<JsonObject>() }.firstOrNull() } }
        waitUntil { settings() != null }
        assertEquals(listOf("horn", "lock"), settings()!!.getAsJsonArray("quick_controls_order").take(2).map { it.asString })
    }

    // All trips lists every trip of the vehicle; the charge page lists its charges.
    @Test
    fun tripHistoryAndChargeList() {
        openCarTab()
        PushRouter.openRoute(PushRoute.OpenCarPage("vehicle_trip_history"))
        waitForText("16.8 km", substring = true)
        PushRouter.openRoute(PushRoute.OpenCarPage("vehicle_charge_dashboard"))
        waitForText("40% → 88%", substring = true)
    }

    // A charge whose id is also a trip's (their ids come from separate tables) shows on the dashboard beside the trip.
    @Test
    fun dashboardShowsATripAndAChargeOfTheSameId() {
        synchronized(server.state) { tesla.charges.add(0, tesla.charges[0].deepCopy().apply { addProperty("id", 501); addProperty("start_battery_level", 30) }) }
        openCarTab()
        PushRouter.openRoute(PushRoute.OpenCarPage("vehicle_trip_dashboard"))
        waitForText("15.2 km", substring = true)
        scrollTo(hasText("最近充电"))
        waitForText("30% → 88%", substring = true)
    }

    // A trip recorded while all trips are open shifts the server's offsets; the next page brings no shown trip back.
    @Test
    fun tripHistoryPagesOnPastATripRecordedMeanwhile() {
        fun trip(id: Long, startedAt: String, meters: Int) = tesla.trips[0].deepCopy().apply {
            addProperty("id", id); addProperty("started_at", startedAt); addProperty("distance_meters", meters)
        }
        synchronized(server.state) { for (i in 0 until 20) tesla.trips += trip(900L + i, "2020-01-01 00:%02d:00".format(i), 20_000 + i * 100) }
        openCarTab()
        PushRouter.openRoute(PushRoute.OpenCarPage("vehicle_trip_history"))
        waitForText("16.8 km", substring = true)
        synchronized(server.state) { tesla.trips += trip(999, SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()), 3_000) }
        scrollTo(hasText("20.2 km", substring = true))
        waitUntil { runCatching { scrollTo(hasText("已经到底了")) }.isSuccess }
        assertEquals(1, compose.onAllNodes(hasText("20.0 km", substring = true)).fetchSemanticsNodes().size)
    }
}

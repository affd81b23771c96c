/*
 * Drives the car tab through its Compose UI under Robolectric and checks the results against the
 * shared server state the app talks to. CarTest holds the common steps: it signs in, launches the
 * app, taps into the tab, waits for the vehicle card, and scrolls the topmost list to a node. Each
 * CarJobsTest case then acts on screen and either waits for new text or reads the stored vehicle
 * JSON. Reads and writes of server.state are wrapped in synchronized on that object, because the
 * server answers on other threads while the test thread polls.
 */
package com.dalrorel.ty.car

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.stubs.server.TeslaState
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.testing.AppTest
import com.dalrorel.ty.ui.common.WebViewActivity
import com.dalrorel.ty.utils.NotificationManager
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Base of the car tab's tests: user 2's bound Model Y (tesla-car-2) on the stand-in. */
abstract class CarTest : AppTest() {
    /**
     * The getter asks server.state for its "tesla" part on every access and builds a TeslaState
     * from the part's seed when one is needed. Callers that read it while the app may be writing
     * take the state's lock first, as vehicle does.
     */
    val tesla: TeslaState get() = server.state.part("tesla") { TeslaState(it) }

    /** The stored state of user 2's vehicle (TeslaVehicleDetailInfo's JSON names). */
    fun <T> vehicle(read: JsonObject.() -> T): T = synchronized(server.state) { tesla.vehicles.getValue("tesla-car-2").getAsJsonObject("detail").read() }

    /**
     * NotificationManager is reached as a single object, so a notice from an earlier test in the
     * same process can still be up. Hiding it first keeps it off the card.
     */
    @Before
    fun clearNotice() = NotificationManager.hideNotification()

    /** Signs in as [uid], opens the car tab and waits for the vehicle card to show [shown]. */
    fun openCarTab(uid: Long? = 2, shown: String = "76%") {
        uid?.let { signIn(it) }
        launch()
        compose.onNodeWithText("资产").performClick()
        // The default of 76% is the battery figure user 2's car shows at the start, so seeing it
        // means the card has loaded.
        waitForText(shown)
    }

    /** The topmost page's list (the vehicle card's, or a car page's over it), scrolled to the first [node]. */
    fun scrollTo(node: SemanticsMatcher): SemanticsNodeInteraction {
        // Later pages sit after earlier ones in the semantics tree, so onLast picks the list of
        // the page drawn on top. Only nodes that can scroll to an index and have a vertical range
        // are counted.
        compose.onAllNodes(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .onLast().performScrollToNode(node)
        idle()
        // The node is looked up again after the scroll because it may be composed only once it is
        // in view. If several match, the first is returned.
        return compose.onAllNodes(node)[0]
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class CarJobsTest : CarTest() {
    // Job 1: the vehicle card shows the bound car's battery, range and odometer; pull to refresh reads the state anew.
    @Test
    fun vehicleCardShowsStateAndRefreshes() {
        openCarTab()
        waitForText("398 km")
        waitForText("12345 km")
        // Changing the stored battery level leaves the card on 76% until it reads the state again,
        // which is what the pull below must cause.
        vehicle { addProperty("batteryLevel", 64) }
        compose.onAllNodes(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .onLast().performTouchInput { swipeDown() }
        waitForText("64%")
    }

    // Job 2: a quick control sends its command and the vehicle's state changes; a refused command shows the reason.
    @Test
    fun quickControlsCommandTheVehicle() {
        openCarTab()
        scrollTo(hasContentDescription("上锁")).performClick()
        // The tap on the lock control unlocks the car. The wait polls the stored carLocked flag
        // until the server has applied the command.
        waitUntil { vehicle { get("carLocked").asBoolean } == false }
        waitForText("已解锁")
        scrollTo(hasContentDescription("启动")).performClick()
        waitForText("请先锁车再远程启动")
        assertEquals(null, vehicle { get("remoteStart") })
    }

    // Job 3: the trip dashboard shows the month's trips and the latest ones; a trip opens its track points.
    @Test
    fun tripDashboardAndTripDetail() {
        openCarTab()
        // The page is opened through PushRouter, the same route a push opens, so no on-screen
        // entry has to be found.
        PushRouter.openRoute(PushRoute.OpenCarPage("vehicle_trip_dashboard"))
        waitForText("本月行程")
        waitForText("2 次")
        waitForText("查看轨迹")
        compose.onAllNodes(hasText("查看轨迹"))[0].performClick()
        waitForText("3 个轨迹点")
    }

    // Job 4: the toolbox sheet opens from the tools button; a banner opens its detail page.
    @Test
    fun toolboxAndBannerDetail() {
        openCarTab()
        scrollTo(hasText("工具")).performClick()
        waitForText("锁车音效")
        compose.onNodeWithContentDescription("关闭").performClick()
        idle()
        scrollTo(hasContentDescription("冬季用车指南")).performClick()
        waitForText("低温充电")
    }

    // Job 5: a banner whose mode is a link opens its link in the app's web page.
    @Test
    fun linkBannerOpensItsLink() {
        synchronized(server.state) {
            // The part's builder turns the seeded JSON array into a mutable list. That lets the
            // first banner be changed in place before the app launches and reads it.
            server.state.part("vehicle_control_banners") { seed -> seed!!.asJsonArray.map { it.asJsonObject }.toMutableList() }[0]
                .apply { addProperty("open_mode", "link"); addProperty("target_url", "https://example.com/tyre") }
        }
        openCarTab()
        scrollTo(hasContentDescription("冬季用车指南")).performClick()
        idle()
        // Robolectric's shadow of the application records started intents, so the next one is the
        // banner's page, checked by its class and its url extra.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component?.className)
        assertEquals("https://example.com/tyre", started.getStringExtra("url"))
    }

    // Job 6: wheels are picked (size, width, a style as the reference) and the customization order is submitted.
    @Test
    fun wheelCustomizationOrder() {
        openCarTab()
        scrollTo(hasText("轮毂")).performClick()
        waitForText("特友轮毂定制")
        compose.onNodeWithText("19英寸").performClick()
        compose.onNodeWithText("9.5J").performClick()
        // The style tiles carry no text. This picks the one clickable, textless node whose parent
        // is the scrollable container that also holds the 19-inch chip; onNode fails if more than
        // one matches.
        compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and hasParent(hasScrollToIndexAction() and hasAnyDescendant(hasText("19英寸")))).performClick()
        waitUntil { compose.onAllNodes(hasContentDescription("参考图")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("立即定制").performClick()
        waitForText("确认定制订单")
        waitForText("小明 13800000002", substring = true)
        compose.onNodeWithText("提交订单").performClick()
        val orders = { synchronized(server.state) { server.state.part("orders") { mutableListOf<JsonObject>() } } }
        waitUntil { orders().isNotEmpty() }
        val order = orders().single()
        assertEquals("4821,4832", order.str("apids"))
        assertEquals("19英寸", order.getAsJsonObject("customization").str("diameter"))
    }
}

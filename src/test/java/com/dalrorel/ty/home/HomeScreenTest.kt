/*
 * Robolectric Compose tests of the home screen: each test starts the app, acts through taps,
 * swipes, push routes or back presses, and then polls the semantics tree until the expected node
 * appears or goes away. The top bar's buttons are found by content description, and they show
 * which tab is on screen. Server data is changed under the lock on server.state before the app
 * reads it, either before launchHome or before CartEventBus.emit. The tool tests add a vehicle
 * tool to the home data first and then open it from the list.
 */
package com.dalrorel.ty.home

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.dalrorel.ty.data.CartEventBus
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.stubs.server.carts
import com.dalrorel.ty.stubs.server.home
import com.dalrorel.ty.testing.AppTest
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : AppTest() {
    /**
     * Fetching all matching nodes returns an empty list while the button is missing, so the poll
     * keeps waiting instead of failing; it also does not fail when more than one node has the
     * label.
     */
    private fun waitForButton(label: String) =
        waitUntil { compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Index 0 is taken so that a title shown more than once does not make the lookup fail.
     */
    private fun tab(title: String) = compose.onAllNodesWithText(title)[0]

    // Job 1: a tap, a swipe on the selector and a route switch the page; the top bar's buttons follow the tab.
    @Test
    fun tabsSwitchByTapSwipeAndRoute() {
        launchHome()
        waitForButton("AI视觉")
        tab("团购").performClick()
        waitForButton("团购订单")
        // The swipe is made on the tab's parent, the selector row, not on the tab itself; after
        // it, the AI视觉 button is expected back.
        tab("团购").onParent().performTouchInput { swipeLeft() }
        waitForButton("AI视觉")
        // The page is switched through PushRouter with the key "vehicle_map" and no UI action, and
        // the map search button then shows that the tab followed.
        PushRouter.openRoute(PushRoute.OpenHomePage("vehicle_map"))
        waitForButton("地图搜索")
    }

    // Job 1: the shop tab's cart button counts the cart's lines and follows cart events; signed out it asks for a login.
    @Test
    fun cartBadgeFollowsTheCart() {
        signIn(2)
        launchHome()
        tab("商城").performClick()
        waitForText("1")
        // Uid 2's cart lines are changed under the server lock, because the server answers on
        // other threads; getValue throws if uid 2 has no lines entry. One empty JsonObject takes
        // the count from 1 to 2.
        synchronized(server.state) { server.state.carts().lines.getValue(2) += JsonObject() }
        // Only the line added on the server changes; the event is what the badge is expected to
        // follow to "2".
        CartEventBus.emit()
        waitForText("2")
    }

    @Test
    fun signedOutCartButtonAsksForALogin() {
        // No signIn comes first, so the cart tap raises the login sheet flag.
        launchHome()
        tab("商城").performClick()
        compose.onNodeWithContentDescription("购物车").performClick()
        assertTrue(LoginCoordinator.showLoginSheet)
    }

    // Job 1: back closes the search opened from the top bar, one layer a press.
    @Test
    fun backClosesTheSearch() {
        launchHome()
        compose.onNodeWithContentDescription("搜索").performClick()
        waitForText("搜索")
        // Back is sent through the activity's OnBackPressedDispatcher, the same path a system back
        // press takes.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitUntil { compose.onAllNodesWithText("搜索").fetchSemanticsNodes().isEmpty() }
        // The activity must still be running, which shows that the press closed only the search
        // layer.
        scenario!!.onActivity { assertTrue(!it.isFinishing) }
    }

    /**
     * The tool is added before launchHome so that the first home load includes it; tool_type and
     * action_type both get actionType, and priority 20 and is_enabled 1 are fixed.
     */
    private fun toolOpens(name: String, actionType: String, actionValue: String) {
        synchronized(server.state) {
            server.state.home().vehicleTools += JsonParser.parseString(
                """{"id": 2, "tool_type": "$actionType", "tool_name": "$name", "action_type": "$actionType", "action_value": "$actionValue", "priority": 20, "is_enabled": 1}""",
            ).asJsonObject
        }
        launchHome()
        waitForHome()
        waitInList(name)
        compose.onNodeWithText(name).performClick()
    }

    // Job 1: a vehicle tool's wheel customization route opens its sheet (the wheel product loads); back closes it.
    @Test
    fun wheelCustomizationSheetOpensAndCloses() {
        toolOpens("改装轮毂", "router", "wheelCustomization")
        // The sheet's title shows after the wheel product has loaded.
        waitForText("特友轮毂定制")
        compose.onNodeWithContentDescription("返回").performClick()
        // The check passes only when no node with the title is left, so the whole sheet has
        // closed.
        waitUntil { compose.onAllNodesWithText("特友轮毂定制").fetchSemanticsNodes().isEmpty() }
    }

    // Job 1: a vehicle tool's lock-chime sheet opens the chime maker; its close button closes it.
    @Test
    fun lockChimeSheetOpensAndCloses() {
        // The "sheet" action type is used here, where the wheel test uses "router".
        toolOpens("锁车音效", "sheet", "lockChime")
        waitForText("锁屏音效")
        compose.onNodeWithContentDescription("关闭").performClick()
        waitUntil { compose.onAllNodesWithText("锁屏音效").fetchSemanticsNodes().isEmpty() }
    }
}

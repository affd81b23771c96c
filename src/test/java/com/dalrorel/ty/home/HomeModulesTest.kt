package com.dalrorel.ty.home

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalrorel.ty.stubs.server.home
import com.dalrorel.ty.testing.AppTest
import com.google.gson.JsonParser
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeModulesTest : AppTest() {
    /** Waits for the feed and every module, so that none moves the one tapped next, then scrolls to [target]. */
    private fun waitForModules(target: String) {
        listOf("周末自驾去海边", "官方活动", "小明", "周末自驾群", "车辆地图", target).forEach { waitInList(it) }
    }

    // Job 3: the modules above the feed; the top slot's item opens its detail, clears its badge and, dismissed on
    // tap, leaves the slot.
    @Test
    fun modulesShowAndASlotItemOpensItsDetail() {
        synchronized(server.state) {
            server.state.home().slots.getValue("home_modules_top").getAsJsonArray("components")[0].asJsonObject
                .getAsJsonArray("items")[0].asJsonObject.addProperty("dismiss_on_tap", 1)
        }
        signIn(3)
        launchHome()
        waitForModules("春季试驾会")
        compose.onNodeWithText("春季试驾会").performClick()
        waitForText("周六上午十点，滨江店集合")
        val key = setOf("home_modules_top|1|spring")
        waitUntil { synchronized(server.state) { server.state.home().dismissed[3] == key && server.state.home().badgesRead[3] == key } }
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("春季试驾会").assertDoesNotExist()
    }

    // Job 3: a vehicle tool opens its target (here the map tab).
    @Test
    fun vehicleToolOpensItsTarget() {
        launchHome()
        waitForModules("车辆地图")
        compose.onNodeWithText("车辆地图").performClick()
        waitUntil { compose.onAllNodesWithContentDescription("地图搜索").fetchSemanticsNodes().isNotEmpty() }
    }

    // Job 3: the administrator's module area replaces the default modules, in its own order.
    @Test
    fun moduleAreaReplacesTheDefaults() {
        synchronized(server.state) {
            server.state.home().slots["home_modules_area"] =
                JsonParser.parseString("""{"components": [{"id": 5, "component_type": "group_recommend"}]}""").asJsonObject
        }
        launchHome()
        waitInList("周末自驾群")
        compose.onNodeWithText("附近的人").assertDoesNotExist()
    }
}

package com.dalrorel.ty.active

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.stubs.server.ActiveState
import com.dalrorel.ty.stubs.server.PublishState
import com.dalrorel.ty.testing.AppTest
import com.google.gson.JsonObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActiveJobsTest : AppTest() {
    private val activities get() = server.state.part("publish") { PublishState(it) }.activities

    // Job 1 and 2: the home tab's activity page lists the activities; a card opens the detail with its modules.
    @Test
    fun activityPageListsActivitiesAndOpensTheDetail() {
        signIn(2)
        launch()
        compose.onNodeWithText("活动").performClick()
        waitForText("周末海边自驾")
        compose.onNodeWithText("周末海边自驾").performClick()
        waitForText("活动详情")
        waitForText("沿海岸线自驾一天")
        waitForText("发起人 · 特友管理员")
    }

    // Job 4: my joined activities list the user's joins; one opens its activity.
    @Test
    fun myJoinedActivitiesListTheJoinsAndOpenTheActivity() {
        signIn(2)
        synchronized(server.state) {
            server.state.part("active") { ActiveState(it) }.joins += JsonObject().apply {
                addProperty("jid", 500); addProperty("aid", 1); addProperty("uid", 2); addProperty("qty", 1)
                addProperty("paystat", 1); addProperty("joinstat", 1); addProperty("joinstatTxt", "已报名")
            }
        }
        launch()
        PushRouter.openRoute(PushRoute.OpenHomePage("my_active_join_list"))
        waitForText("周末海边自驾")
        compose.onNodeWithText("周末海边自驾").performClick()
        waitForText("沿海岸线自驾一天")
    }

    // The owner deletes the activity from its detail after confirming; the server drops it.
    @Test
    fun ownerDeletesTheActivity() {
        signIn(1)
        launch()
        PushRouter.openRoute(PushRoute.OpenActive(1))
        waitForText("删除活动")
        compose.onNodeWithText("删除活动").performClick()
        waitForText("删除")
        compose.onNodeWithText("删除").performClick()
        waitUntil { synchronized(server.state) { activities.none { it.get("aid").asLong == 1L } } }
        assertTrue(synchronized(server.state) { activities.isEmpty() })
    }
}

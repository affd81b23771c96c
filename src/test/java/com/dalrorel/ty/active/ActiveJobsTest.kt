/*
 * Robolectric UI tests for the activity features, run against the stub server. Each test seeds or
 * reads the server state under its lock, signs in a seed user and launches the app. It then
 * navigates by push route or by taps, and checks both what the screen shows and what the server
 * stored.
 */
package com.dalrorel.ty.active

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.stubs.server.ActiveState
import com.dalrorel.ty.stubs.server.PublishState
import com.dalrorel.ty.testing.AppTest
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ActiveJobsTest : AppTest() {
    /**
     * A getter, so every use reads the live list from the server state; callers hold the state
     * lock around it.
     */
    private val activities get() = server.state.part("publish") { PublishState(it) }.activities
    private val joins get() = server.state.part("active") { ActiveState(it) }.joins

    // Job 3: a free join is joined at once; its order detail gives a use code, which the server keeps.
    @Test
    fun freeJoinIsJoinedAndItsOrderGivesAUseCode() {
        signIn(2)
        launch()
        PushRouter.openRoute(PushRoute.OpenActive(1))
        waitForText("立即报名")
        compose.onNodeWithText("立即报名").performClick()
        waitForText("确认报名")
        compose.onNodeWithText("确认报名").performClick()
        waitForText("报名成功")
        // The join is picked by uid 2, the signed-in user; paystat 1 shows that the free join
        // counts as paid at once.
        assertEquals(1, synchronized(server.state) { joins.single { it.get("uid").asLong == 2L }.get("paystat").asInt })
        compose.onNodeWithText("完成").performClick()
        waitForText("我的订单")
        compose.onNodeWithText("我的订单").performClick()
        waitForText("生成核销码")
        compose.onNodeWithText("生成核销码").performClick()
        waitForText("核销码：", substring = true)
        // The code is read from the server once the screen shows one, and the screen must then
        // display that exact code.
        val code = synchronized(server.state) { server.state.part("active") { ActiveState(it) }.useCodes.single().get("code").asString }
        waitForText("核销码：$code")
    }

    // Job 3: a paid spec's count stays within its places and goes to WeChat Pay; without WeChat the payment fails and the order stays unpaid.
    @Test
    fun paidJoinStaysUnpaidWhenThePaymentFails() {
        synchronized(server.state) {
            // One spec priced at 99 with limit_num 2, which caps how far the count stepper can go.
            activities.first().add("specs", com.google.gson.JsonParser.parseString("""[{"asid": 11, "name": "成人票", "price": 99, "limit_num": 2}]"""))
        }
        signIn(2)
        launch()
        PushRouter.openRoute(PushRoute.OpenActive(1))
        waitForText("立即报名")
        compose.onNodeWithText("立即报名").performClick()
        waitForText("支付 ¥99.0")
        // The spec's two places bound the count.
        compose.onNodeWithText("+").performClick()
        // One tap brings the count to 2, the spec's limit, so the plus button is disabled.
        compose.onNodeWithText("+").assertIsNotEnabled()
        // 2 places at 99 each give the 198.0 total on the pay button.
        compose.onNodeWithText("支付 ¥198.0").performClick()
        waitForText("请先安装微信应用")
        waitForText("重新支付")
        // The failed payment leaves the join's paystat at 0.
        assertEquals(0, synchronized(server.state) { joins.single().get("paystat").asInt })
    }

    private fun openMyActivities() {
        signIn(1)
        launch()
        compose.onNodeWithText("我的").performClick()
        waitForText("编辑资料")
        // Several nodes read 活动; the first in semantics order is taken as the profile tab.
        compose.onAllNodesWithText("活动")[0].performClick()
        waitForText("周末海边自驾")
    }

    // Job 4: the profile's activities tab lists the activities the user published; a card opens its detail.
    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    fun profileActivitiesTabListsPublishedActivities() {
        openMyActivities()
        compose.onNodeWithText("周末海边自驾").performClick()
        waitForText("发起人 · 特友管理员")
    }

    // Job 4: the tab keeps every activity of the user, also those past the batch size in the last source page read.
    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    fun profileActivitiesTabKeepsActivitiesBeyondABatch() {
        // 40 activities, 20 a source page: page 1 holds 15 of user 1's, page 2 holds 10 (the even ones, 20 to 38).
        synchronized(server.state) {
            val seed = activities.first()
            for (i in 1 until 40) activities += seed.deepCopy().apply {
                addProperty("aid", 100 + i); addProperty("title", "自驾第${i}站")
                // Below 20, every fourth copy (i % 4 == 3) goes to user 2; from 20 on, the odd
                // ones do, which leaves the even ones to user 1.
                addProperty("uid", if (if (i < 20) i % 4 == 3 else i % 2 == 1) 2 else 1)
            }
        }
        openMyActivities()
        // A batch of 20 ends with page 2's first five; the other five come with it, not after it.
        for (i in 30..38 step 2) {
            // Retried until the card exists and can be scrolled to within the last scrollable
            // node, so a card that only arrives with a later load still passes.
            waitUntil { runCatching { compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("自驾第${i}站")) }.isSuccess }
        }
    }

    // Job 1 and 2: the home tab's activity page lists the activities; a card opens the detail with its modules.
    @Test
    fun activityPageListsActivitiesAndOpensTheDetail() {
        signIn(2)
        launch()
        compose.onNodeWithText("活动").performClick()
        waitForText("周末海边自驾")
        compose.onNodeWithText("周末海边自驾").performClick()
        waitForText("发起人 · 特友管理员")
        // The same last-scrollable choice, written by index, used to reach the module text inside
        // the detail.
        compose.onAllNodes(hasScrollToNodeAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performScrollToNode(hasText("沿海岸线自驾一天"))
        waitForText("沿海岸线自驾一天")
    }

    // Job 4: my joined activities list the user's joins; one opens its activity.
    @Test
    fun myJoinedActivitiesListTheJoinsAndOpenTheActivity() {
        signIn(2)
        synchronized(server.state) {
            // Seeded before launch, so the list's first load already holds the join.
            server.state.part("active") { ActiveState(it) }.joins += JsonObject().apply {
                addProperty("jid", 500); addProperty("aid", 1); addProperty("uid", 2); addProperty("qty", 1)
                addProperty("paystat", 1); addProperty("joinstat", 1); addProperty("joinstatTxt", "已报名")
            }
        }
        launch()
        PushRouter.openRoute(PushRoute.OpenHomePage("my_active_join_list"))
        waitForText("周末海边自驾")
        compose.onNodeWithText("周末海边自驾").performClick()
        waitForText("发起人 · 特友管理员")
    }

    // The owner deletes the activity from its detail after confirming; the server drops it.
    @Test
    fun ownerDeletesTheActivity() {
        signIn(1)
        launch()
        PushRouter.openRoute(PushRoute.OpenActive(1))
        // The share button shows only after the detail has loaded; it opens the menu that holds
        // the delete action.
        waitUntil { compose.onAllNodesWithContentDescription("分享").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("分享").performClick()
        waitForText("删除活动")
        compose.onNodeWithText("删除活动").performClick()
        // Text matching is exact, so this finds the dialog's button and not the menu's 删除活动 row.
        waitForText("删除")
        compose.onNodeWithText("删除").performClick()
        waitUntil { synchronized(server.state) { activities.none { it.get("aid").asLong == 1L } } }
        // Besides aid 1 being gone, no other activity may remain in the server list.
        assertTrue(synchronized(server.state) { activities.isEmpty() })
    }
}

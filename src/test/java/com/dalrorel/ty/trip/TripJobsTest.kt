/*
 * Covers the trip plan jobs end to end: listing, editing, sharing, collaboration, version history,
 * import and publishing. Each test signs in as a seeded user and drives MainActivity, often
 * opening a plan through a PushRouter route. Results are checked against the server's trip part,
 * read through stored under the server-state lock, or against the last stored chat message decoded
 * by ChatCardMessageCodec. The tests rely on these seed facts: user 2 owns plans 101 and 103, user
 * 3 owns 102, and 101 has a pending edit request from user 3.
 */
package com.dalrorel.ty.trip

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.ChatCardMessageCodec
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.stubs.server.MessageState
import com.dalrorel.ty.stubs.server.PublishState
import com.dalrorel.ty.stubs.server.TripState
import com.dalrorel.ty.stubs.server.long
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.testing.AppTest
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TripJobsTest : AppTest() {
    /**
     * Each read goes through server.state.part with the trip key, with TripState built over the
     * whole state.
     */
    private val trip: TripState get() = server.state.part("trip") { TripState(it, server.state) }

    /**
     * Holds the same monitor on server.state that signIn takes for its session writes.
     */
    private fun <T> stored(read: TripState.() -> T): T = synchronized(server.state) { trip.read() }

    @Before
    fun clearNotice() = NotificationManager.hideNotification()

    private fun clickLast(description: String) {
        idle()
        // Several nodes share these descriptions, so the last one in tree order is taken; with no
        // match, the index -1 throws.
        compose.onAllNodesWithContentDescription(description).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    private fun openPlan(planId: Long) {
        PushRouter.openRoute(PushRoute.OpenJourney(planId))
        // The day-count label shows that the plan page has loaded.
        waitUntil { compose.onAllNodesWithText("行程天数").fetchSemanticsNodes().isNotEmpty() }
    }

    // Job 1: my trips lists the user's own plans, the private one too; deleting one through its swipe action and
    // the confirm dialog removes it on the server.
    @Test
    fun myTripsListsOwnPlansAndDeletesOne() {
        signIn(2)
        launch()
        PushRouter.openRoute(PushRoute.OpenHomePage("journey_list"))
        waitForText("周末自驾海边")
        // Another user's plan must not appear in my trips.
        compose.onNodeWithText("苏州园林两日游").assertDoesNotExist()
        compose.onNodeWithText("周末自驾海边").performTouchInput { swipeLeft() }
        idle()
        // The swipe reveals a delete action, which is the second node labelled 删除 in tree order.
        compose.onAllNodesWithText("删除")[1].performClick()
        waitForText("删除行程")
        // The confirm dialog's button is the last 删除 node, after the list row's.
        compose.onAllNodesWithText("删除").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        // Plan 103 is the swiped plan, and the server must drop it before the list is checked.
        waitUntil { stored { 103L !in plans } }
        waitUntil { compose.onAllNodesWithText("周末自驾海边").fetchSemanticsNodes().isEmpty() }
    }

    // Job 1: the Active tab's "特友行程" lists everyone's public plans and no private ones.
    @Test
    fun publicTripsListShowsPublicPlansOnly() {
        signIn(1)
        launch()
        waitForText("活动")
        compose.onNodeWithText("活动").performClick()
        compose.onNodeWithContentDescription("特友行程").performClick()
        waitForText("苏州园林两日游")
        waitForText("杭州西湖一日游")
        compose.onNodeWithText("周末自驾海边").assertDoesNotExist()
    }

    // Job 2: the owner opens a plan editable; a place added by hand and a note on a place are saved.
    @Test
    fun editorAddsAPlaceAndANote() {
        signIn(2)
        launch()
        openPlan(103)
        // Lazy list items off screen are not composed, so the list holding the day-count label is
        // scrolled to key add-1 before the button is looked up.
        compose.onNode(hasScrollToKeyAction() and hasAnyDescendant(hasText("行程天数"))).performScrollToKey("add-1")
        compose.onNodeWithText("添加地点").performClick()
        compose.onNodeWithText("自定义").performClick()
        compose.onNode(hasSetTextAction() and hasText("地点名称")).performTextInput("东极岛")
        compose.onNodeWithText("添加到行程").performClick()
        // The items array of plan 103 must gain an entry with the typed name.
        waitUntil { stored { plans.getValue(103).getAsJsonArray("items").any { it.asJsonObject.str("name") == "东极岛" } } }
        compose.onNode(hasScrollToKeyAction() and hasAnyDescendant(hasText("添加地点"))).performScrollToKey("day-1")
        // Takes the first 备注 node after scrolling to day-1. The onNode below requires exactly one
        // editable node on screen.
        compose.onAllNodesWithText("备注")[0].performClick()
        compose.onNode(hasSetTextAction()).performTextInput("码头集合")
        compose.onNodeWithText("保存").performClick()
        waitUntil { stored { plans.getValue(103).getAsJsonArray("items").any { it.asJsonObject.str("note") == "码头集合" } } }
    }

    // Job 2: a place's detail hands its coordinates to the navigation app the user picks among those installed.
    @Test
    fun placeDetailOpensTheChosenNavigationApp() {
        // Registered so that the package counts as installed and can be picked.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        signIn(2)
        launch()
        openPlan(103)
        compose.onNode(hasScrollToKeyAction() and hasAnyDescendant(hasText("行程天数"))).performScrollToKey("day-1")
        compose.onNodeWithText("舟山朱家尖").performClick()
        waitForText("导航")
        compose.onNodeWithText("导航").performClick()
        waitForText("高德地图")
        compose.onNodeWithText("高德地图").performClick()
        // nextStartedActivity returns the intent the app started; it must target the chosen
        // package and carry the place's latitude in its data.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("com.autonavi.minimap", intent.`package`)
        assertTrue(intent.dataString!!.contains("lat=29.9046"))
    }

    // Job 3: another user's public plan opens read-only; asking to edit files a request to its owner and copying
    // it makes the user's own plan.
    @Test
    fun publicPlanRequestsEditAccessAndCopies() {
        signIn(1)
        launch()
        openPlan(101)
        // The page first asks the server for the user's request status; a tap before its answer is overwritten.
        waitUntil { ShadowLog.getLogsForTag("TRIP_PUBLIC_ACCESS").any { it.msg.startsWith("edit-request-status") } }
        compose.onNodeWithText("申请编辑行程").performClick()
        waitForText("申请已提交")
        // The request is stored as pending, for plan 101, from user 1.
        assertTrue(stored { editRequests.any { it.long("plan_id") == 101L && it.long("requester_uid") == 1L && it.str("status") == "pending" } })
        compose.onNodeWithText("复制为我的行程").performClick()
        // Copying makes a plan owned by user 1 with the source plan's title.
        waitUntil { stored { plans.values.any { it.long("uid") == 1L && it.str("title") == "杭州西湖一日游" } } }
    }

    // Job 4: a rename from the settings is a new version; restoring the first version from the history brings the
    // old name back.
    @Test
    fun settingsRenameThenRestoreFirstVersion() {
        signIn(2)
        launch()
        openPlan(101)
        compose.onNodeWithContentDescription("设置").performClick()
        // performTextReplacement replaces the whole title, where performTextInput would add to it.
        compose.onNode(hasSetTextAction()).performTextReplacement("西湖慢游")
        compose.onNodeWithText("保存").performClick()
        // Plan 101 must have two versions: the one it started with and the rename.
        waitUntil { stored { plans.getValue(101).str("title") == "西湖慢游" && versions.count { it.long("plan_id") == 101L } == 2 } }
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("历史版本").performClick()
        waitForText("初始版本")
        compose.onNodeWithText("初始版本").performClick()
        waitForText("恢复至该版本")
        compose.onNodeWithText("恢复至该版本").performClick()
        waitUntil { stored { plans.getValue(101).str("title") == "杭州西湖一日游" } }
    }

    // Job 4: the owner sees the plan's members and invites a followed user to edit through a chat card.
    @Test
    fun membersAndCollaborationInvite() {
        signIn(3)
        launch()
        openPlan(102)
        compose.onNodeWithContentDescription("设置").performClick()
        // The entry is scrolled into view inside the settings before the click.
        compose.onNodeWithText("成员管理").performScrollTo().performClick()
        waitForText("小红")
        // Two back presses leave the member page and then the settings.
        repeat(2) { scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }; idle() }
        clickLast("分享")
        clickLast("分享")
        compose.onNodeWithText("共同编辑").performClick()
        compose.onNodeWithText("关注").performClick()
        waitForText("邀请")
        // The row is found by the user's name and its invite button together in one merged node.
        compose.onNode(hasText("特友管理员") and hasText("邀请")).performClick()
        waitForText("已邀请")
        // single also asserts that exactly one invite was made.
        val token = stored { invites.single().str("token")!! }
        val sent = synchronized(server.state) { server.state.part("messages") { MessageState(it) }.messages.last() }
        // The newest stored message must carry that invite token in its card content.
        assertEquals(token, ChatCardMessageCodec.tripInviteToken(sent.str("content")!!))
    }

    // Job 4: the invitee accepts a collaboration invite from its chat card, joins the plan's members and the plan opens.
    @Test
    fun invitationCardInTheChatIsAccepted() {
        signIn(3)
        // Runs as user 3, whose token signIn just saved: the invite for plan 102 is created and
        // its card is sent to user 1 before the app starts.
        runBlocking {
            val api = DalrorelApplication.apiService
            val token = api.createTripCollaborationInvite(102).data!!.token
            api.sendChatText(receiverId = 1, content = ChatCardMessageCodec.tripInviteContent(token), sessionId = api.createChatSession(receiverId = 1).data!!.id)
        }
        // Signing in as user 1 replaces the saved session, while the message already waits on the
        // server.
        signIn(1)
        launch()
        compose.onNodeWithText("聊天").performClick()
        waitForText("小红")
        // The first 小红 node is the chat list row.
        compose.onAllNodesWithText("小红")[0].performClick()
        // The button is enabled once the invite is loaded and its title shows.
        waitForText("邀请你共同编辑", substring = true)
        compose.onNodeWithText("加入共同编辑").performClick()
        waitUntil { stored { members.any { it.long("plan_id") == 102L && it.long("uid") == 1L } } }
        waitForText("行程天数")
    }

    // Job 4: a collaboration link opened from outside: the invitee joins the plan's members and the plan opens.
    @Test
    fun collaborationLinkJoinsThePlan() {
        signIn(3)
        val token = runBlocking { DalrorelApplication.apiService.createTripCollaborationInvite(102).data!!.token }
        signIn(1)
        launch(intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sample-host.example/journey/collab/$token")))
        // Joining through the link adds user 1 to the members of plan 102.
        waitUntil { stored { members.any { it.long("plan_id") == 102L && it.long("uid") == 1L } } }
        waitForText("行程天数")
    }

    // Job 1: the profile's trips tab lists the user's own plans under the profile header; a plan opens.
    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    fun profileTripsTabListsOwnPlans() {
        signIn(2)
        launch()
        compose.onNodeWithText("我的").performClick()
        waitForText("编辑资料")
        compose.onNodeWithText("行程").performClick()
        waitForText("周末自驾海边")
        compose.onNodeWithText("杭州西湖一日游").performClick()
        waitForText("行程天数")
    }

    // Job 8: the active tab shows the recommended trips above the activities; a trip opens its plan.
    @Test
    fun activeTabShowsRecommendedTrips() {
        signIn(2)
        launch()
        compose.onNodeWithText("活动").performClick()
        waitForText("推荐行程")
        compose.onNodeWithText("杭州西湖一日游").performClick()
        waitForText("行程天数")
    }

    // Job 5: the owner opens the trip activity from the message tab and accepts a pending edit request there.
    @Test
    fun timelineAcceptsAnEditRequest() {
        signIn(2)
        launch()
        compose.onNodeWithText("聊天").performClick()
        waitForText("行程动态")
        compose.onNodeWithText("行程动态").performClick()
        waitForText("同意")
        compose.onNodeWithText("同意").performClick()
        waitForText("已通过")
        // Accepting adds requester 3 to the members of plan 101.
        assertTrue(stored { members.any { it.long("plan_id") == 101L && it.long("uid") == 3L } })
    }

    // The profile pages a push or the launch screen names: my trips, then the trip notifications with a pending request.
    @Test
    fun pushedTripPagesOpenOnTheProfileTab() {
        signIn(2)
        launch()
        PushRouter.openRoute(PushRoute.OpenProfilePage("my_trip_plans"))
        waitForText("周末自驾海边")
        PushRouter.openRoute(PushRoute.OpenProfilePage("trip_plan_notifications"))
        // The 同意 button of the pending request shows that the notifications page opened.
        waitForText("同意")
    }

    // Job 6: the share page shows the itinerary; sending it to a recent chat stores a trip card in that chat.
    @Test
    fun sharePageSendsTheTripToAChat() {
        signIn(2)
        launch()
        openPlan(101)
        compose.onNodeWithContentDescription("分享").performClick()
        waitForText("行程列表")
        compose.onNodeWithText("发给好友").performClick()
        // The tab's own label shows before the recent chats load: wait for the chat's row.
        val chat = hasText("特友管理员") and hasText("最近聊天")
        waitUntil { compose.onAllNodes(chat).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(chat).performClick()
        waitUntil {
            // The last stored message, decoded as a trip draft, must carry the plan's title.
            synchronized(server.state) { server.state.part("messages") { MessageState(it) }.messages.last() }
                .str("content")?.let { ChatCardMessageCodec.tripDraft(it)?.title } == "杭州西湖一日游"
        }
    }

    // Job 7: pasted itinerary text is recognised into places by day (a link in it is no place) and becomes a new plan,
    // which opens in the editor.
    @Test
    fun importTextCreatesAPlan() {
        signIn(1)
        launch()
        PushRouter.openRoute(PushRoute.OpenHomePage("journey_list"))
        waitForText("创建行程")
        compose.onNodeWithText("创建行程").performClick()
        // Three lines: a link, then day one with two places, then day two with one. The link must
        // not become a place, which the 地点 3 count checks.
        compose.onNode(hasSetTextAction()).performTextInput("https://www.xiaohongshu.com/explore/6650aa\n第一天：西湖、灵隐寺\n第二天：河坊街")
        compose.onNodeWithText("开始识别").performClick()
        waitForText("地点 3")
        // The last 创建行程 node is the import form's button, not the list's.
        compose.onAllNodesWithText("创建行程").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitUntil { stored { plans.values.any { it.long("uid") == 1L && it.getAsJsonArray("items").size() == 3 } } }
        // single also asserts that user 1 owns no other plan; day_no is read as a string.
        val days = stored { plans.values.single { it.long("uid") == 1L }.getAsJsonArray("items").map { it.asJsonObject.str("day_no") } }
        // Two places on day 1 and one on day 2, in the pasted order.
        assertEquals(listOf("1", "1", "2"), days)
        waitForText("行程天数")
    }

    // Job 7: "找搭子" on a plan publishes an activity that carries the plan's places.
    @Test
    fun publishesAnActivityFromAPlan() {
        signIn(2)
        launch()
        openPlan(101)
        clickLast("分享")
        clickLast("分享")
        compose.onNodeWithText("找搭子").performClick()
        waitForText("发布活动")
        compose.onAllNodesWithText("发布活动").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitUntil {
            // The activity must carry the plan's title and a trip_plan_json that holds one of the
            // plan's places.
            synchronized(server.state) { server.state.part("publish") { PublishState(it) }.activities }
                .any { it.str("title") == "杭州西湖一日游" && it.str("trip_plan_json").orEmpty().contains("灵隐寺") }
        }
    }
}

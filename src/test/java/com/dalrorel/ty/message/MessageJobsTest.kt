package com.dalrorel.ty.message

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.dalrorel.ty.stubs.server.int
import com.dalrorel.ty.stubs.server.long
import com.dalrorel.ty.stubs.server.str
import com.google.gson.JsonParser
import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MessageJobsTest : MessageTestSupport() {
    // Job 1: the list shows the private session (with its unread badge), the group and the assistant; a row opens the chat.
    @Test
    fun conversationListShowsSessionsAndOpensAChat() {
        openMessagesAs(1)
        waitForText("周末一起去自驾吗？")
        assertShown("周末自驾群")
        assertShown("特友助手")
        waitForText("系统通知")
        click("小明")
        waitForText("这周末有空吗")
    }

    // Job 2: an empty message is not sent; a text is stored; the peer's replies arrive over the socket; revoking shows
    // the notice; leaving marks the chat read; after a restart, a reply sent in the same seconds as a revoked one shows.
    @Test
    fun chatSendsReceivesRevokesAndMarksRead() {
        openMessagesAs(1)
        click("小明")
        waitForText("周末一起去自驾吗？")
        compose.onNodeWithText("发送").assertIsNotEnabled()
        type("路线发你了")
        click("发送")
        waitUntil { messages.messages.any { it.str("content") == "路线发你了" && it.long("sender_id") == 1L } }

        // The peer replies twice within one five-second span of the clock and revokes the first reply.
        while (System.currentTimeMillis() % 5000 > 500) Thread.sleep(10)
        postAs(2, "api/v1/msg/chat/send", "receiver_id" to "1", "session_id" to "101", "content" to "收到，出发！")
        postAs(2, "api/v1/msg/chat/send", "receiver_id" to "1", "session_id" to "101", "content" to "我带上对讲机")
        waitForText("收到，出发！")
        waitForText("我带上对讲机")
        postAs(2, "api/v1/msg/chat/revoke", "msg_id" to messages.messages.first { it.str("content") == "收到，出发！" }.long("id").toString())
        waitForText("对方撤回了一条消息")

        // The list under the chat shows the same text as its preview: the bubble is the last one.
        compose.onAllNodesWithText("路线发你了").onLast().performTouchInput { longClick() }
        click("撤回")
        waitForText("你撤回了一条消息")
        assertEquals(1, messages.messages.first { it.str("content") == "路线发你了" }.int("is_revoke"))

        compose.onNodeWithContentDescription("返回").performClick()
        val last = messages.messages.maxOf { it.long("id")!! }
        waitUntil { (messages.lastRead[1L to "p101"] ?: 0L) >= last }
        // Started again, the chat reads what it kept and what the server has: the second reply shows as the list's
        // preview and as the chat's bubble.
        restart()
        click("聊天")
        click("小明")
        waitUntil { compose.onAllNodesWithText("我带上对讲机").fetchSemanticsNodes().size == 2 }
    }

    // Job 2: a picked image is uploaded to the upload host and sent as an image message.
    @Test
    fun chatSendsAPickedImageThroughTheUploadHost() {
        val photo = File(app.cacheDir, "photo.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)) }
        openMessagesAs(1)
        click("小明")
        compose.onNodeWithContentDescription("图片/视频").performClick()
        scenario!!.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        waitUntil { messages.messages.any { it.int("msg_type") == 2 } }
        val key = messages.messages.first { it.int("msg_type") == 2 }.str("media_src")!!
        assertTrue(server.state.files[key]!!.bytes.contentEquals(photo.readBytes()))
    }

    // Job 3: a group is created from the sheet, renamed in its settings and dissolved.
    @Test
    fun groupIsCreatedRenamedAndDissolved() {
        openMessagesAs(1)
        compose.onNodeWithContentDescription("创建群聊").performClick()
        type("夜骑小队")
        click("创建")
        waitForText("夜骑小队(1)")
        val group = messages.groups.first { it.str("title") == "夜骑小队" }
        compose.onNodeWithContentDescription("更多").performClick()
        waitForText("群聊名称", substring = true)
        // A dialog's text field takes the focus and its cursor blinks for ever: the clock is stepped by hand meanwhile.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("群聊名称", substring = true).performClick()
        stepFrames()
        // The field shows the group's name once the dialog has its info.
        repeat(300) { i ->
            if (compose.onAllNodes(hasSetTextAction() and hasText("夜骑小队")).fetchSemanticsNodes().isEmpty()) {
                // A tap that landed while the settings page still moved in is made again.
                if (i % 50 == 49) compose.onNodeWithText("群聊名称", substring = true).performClick()
                Thread.sleep(20); stepFrames(5)
            }
        }
        compose.onNode(hasSetTextAction() and hasText("夜骑小队")).performTextReplacement("夜骑车友会")
        compose.onNodeWithText("确定").performClick()
        stepFrames()
        compose.mainClock.autoAdvance = true
        waitUntil { group.str("title") == "夜骑车友会" }
        click("解散群聊")
        compose.onAllNodesWithText("解散")[0].performClick()
        waitUntil { group.int("dissolved") == 1 }
    }

    // Job 3: an invitation sent by a member arrives as a card in the private chat; accepting joins the group.
    @Test
    fun groupInvitationIsAcceptedFromTheChat() {
        postAs(1, "api/v1/ai/nearby/create-group-chat", "title" to "赛道日")
        val teamId = messages.groups.first { it.str("title") == "赛道日" }.long("id")!!
        postAs(1, "api/v1/ai/nearby/send-group-invitation", "team_id" to "$teamId", "user_ids" to "2")
        openMessagesAs(2)
        click("特友管理员")
        waitForText("特友管理员 邀请你加入「赛道日」")
        click("加入")
        waitForText("已加入")
        assertTrue(messages.members.any { it.long("team_id") == teamId && it.long("uid") == 2L })
    }

    // Job 4: the system notification entry lists the notices; all are marked read; one is deleted.
    @Test
    fun systemNotificationsAreListedMarkedReadAndDeleted() {
        openMessagesAs(1)
        click("系统通知")
        waitForText("车辆提醒：胎压偏低")
        click("全部已读")
        waitUntil { messages.systemRead[1L].orEmpty().containsAll(listOf(601L, 602L)) }
        compose.onNodeWithText("欢迎使用特友").performTouchInput { longClick() }
        click("删除")
        waitUntil { compose.onAllNodesWithText("欢迎使用特友").fetchSemanticsNodes().isEmpty() }
        assertTrue(601L in messages.systemDeleted[1L].orEmpty())
    }

    // Job 4: a system notification opens its detail; the detail's activity card opens the activity and is tracked.
    @Test
    fun systemNotificationOpensItsDetailAndTarget() {
        messages.systemNotifications += JsonParser.parseString(
            """{"id": 603, "campaign_id": 0, "title": "周末活动报名", "notification_type": "system", "atime": 1717600000, "card_style": "text",
            "detail_modules": [{"id": "m1", "display_type": "detail", "target_type": "active", "target_id": 1, "target_title": "查看活动"}]}"""
        ).asJsonObject
        openMessagesAs(1)
        click("系统通知")
        waitUntil { compose.onAllNodesWithText("周末活动报名").fetchSemanticsNodes().size > 1 }
        // The last one is the row of the notification list, above the message list's preview.
        compose.onAllNodesWithText("周末活动报名").onLast().performClick()
        click("查看活动")
        waitForText("周末海边自驾")
        waitUntil { messages.systemTracks.any { it.str("kind") == "click" && it.str("target_type") == "active" && it.str("target_id") == "1" } }
    }

    // Job 6: an administrator creates a batch message to the users nearby; it is sent and its detail lists them.
    @Test
    fun administratorSendsABatchMessage() {
        openMessagesAs(1)
        compose.onNodeWithContentDescription("批量群发").performClick()
        compose.onNodeWithContentDescription("新建群发").performClick()
        waitForText("#1", substring = true)
        type("周六车友聚会，欢迎参加", fieldIndex = 1)
        click("创建并开始发送")
        waitUntil { messages.messages.any { it.str("content") == "周六车友聚会，欢迎参加" && it.long("receiver_id") == 2L } }
        waitForText("已完成")
    }

    // Job 7: the quick search finds a message; opening it shows the chat at that message.
    @Test
    fun quickSearchOpensTheChatOfAMessage() {
        openMessagesAs(1)
        click("搜索消息")
        type("自驾")
        compose.mainClock.advanceTimeBy(400) // the search waits for typing to pause
        waitForText("小明: 周末一起去自驾吗？")
        click("小明: 周末一起去自驾吗？")
        waitForText("这周末有空吗")
    }

    // Job 5: the assistant's row opens the AI chat; the server answers the question and keeps the conversation.
    @Test
    fun aiAssistantAnswersAQuestion() {
        openMessagesAs(1)
        click("特友助手")
        type("怎么省电")
        compose.onNodeWithContentDescription("Send").performClick()
        waitForText("收到了你的问题：「怎么省电」", substring = true)
        assertTrue(messages.aiConversations.any { it.long("uid") == 1L })
    }

    // Job 4: the @ list shows who mentioned the user in which post, and marks it read.
    @Test
    fun mentionNotificationsAreListedAndMarkedRead() {
        openMessagesAs(1)
        click("@我")
        waitForText("新车提车啦")
        assertShown("小红")
        waitUntil { messages.noticesRead[1L].orEmpty().isNotEmpty() }
    }
}

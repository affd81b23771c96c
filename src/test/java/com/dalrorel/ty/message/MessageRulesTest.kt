/*
 * Rules of the message tab that cover refusals, pinned order and clearing the unread badge. The
 * server data is changed under server.state's lock before the app starts. The UI is then checked
 * against the server's tables through messages.
 */
package com.dalrorel.ty.message

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.dalrorel.ty.stubs.server.int
import com.dalrorel.ty.stubs.server.long
import com.dalrorel.ty.stubs.server.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MessageRulesTest : MessageTestSupport() {
    // A refused send keeps the message on screen and tells why; nothing is stored. Revoking it touches no stored
    // message: the last confirmed one is not revoked in its place.
    @Test
    fun aSendToAUserWhoBlockedYouIsRefusedWithTheReason() {
        // The pair (2, 1) makes user 2 block user 1, so the send by uid 1 is refused.
        synchronized(server.state) { server.state.blocks += 2L to 1L }
        openMessagesAs(1)
        click("小明")
        type("在吗")
        click("发送")
        waitForText("对方已将你拉黑，无法发送消息")
        // The refused message stays on screen, and the next check shows it was not stored.
        assertTrue(compose.onAllNodesWithText("在吗").fetchSemanticsNodes().isNotEmpty())
        assertTrue(messages.messages.none { it.str("content") == "在吗" })
        compose.onAllNodesWithText("在吗").onLast().performTouchInput { longClick() }
        click("撤回")
        // The app tells that the message is not sent; no stored message may be revoked in its place.
        waitUntil { compose.onAllNodesWithText("消息正在发送中").fetchSemanticsNodes().isNotEmpty() || messages.messages.any { it.int("is_revoke") == 1 } }
        // The stored message with id 201 must keep is_revoke 0 whichever way the wait above ended.
        assertEquals(0, messages.messages.first { it.long("id") == 201L }.int("is_revoke"))
    }

    // Pinned conversations come first; a chat left after reading loses its unread badge.
    @Test
    fun pinnedGroupComesFirstAndReadingClearsTheBadge() {
        // is_pin is set on uid 1's member row of group 301 before the app loads the list.
        synchronized(server.state) { messages.members.first { it.long("team_id") == 301L && it.long("uid") == 1L }.addProperty("is_pin", 1) }
        openMessagesAs(1)
        waitForText("周末一起去自驾吗？")
        // top gives the top edge, in root coordinates, of the first node that contains the text.
        val top = { text: String -> compose.onAllNodesWithText(text, substring = true)[0].fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("周末自驾群") < top("周末一起去自驾吗？"))
        // toMap copies the read marks, so the later comparison sees a change and not the same map.
        val readBefore = synchronized(server.state) { messages.lastRead.toMap() }
        click("小明")
        waitForText("这周末有空吗")
        compose.onNodeWithContentDescription("返回").performClick()
        // The list's refresh on return may be answered before the read is stored: the next visit shows it.
        waitUntil { synchronized(server.state) { messages.lastRead != readBefore } }
        // Going to the home tab and back makes the list show what the server has stored.
        click("首页")
        click("聊天")
        // The row's merged texts lose the unread count "1".
        waitUntil { compose.onAllNodes(hasText("小明") and hasText("1")).fetchSemanticsNodes().isEmpty() }
    }
}

package com.dalrorel.ty.home

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.dalrorel.ty.testing.AppTest
import com.dalrorel.ty.utils.PostPublishManager
import com.google.gson.JsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The topmost vertical list on screen (the feed, or the search results over it). */
internal fun AppTest.list() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onLast()

/** Waits until [text] shows in the vertical list, scrolling to it. */
internal fun AppTest.waitInList(text: String) = waitUntil { runCatching { list().performScrollToNode(hasText(text)) }.isSuccess }

/** Starts the app and waits for the home tab. */
internal fun AppTest.launchHome() {
    launch()
    waitForText("推荐")
}

internal fun AppTest.addPost(pid: Long, content: String, isVideo: Int = 0) = synchronized(server.state) {
    server.state.posts += JsonObject().apply {
        addProperty("pid", pid)
        addProperty("uid", 2)
        addProperty("content", content)
        addProperty("isvio", isVideo)
        addProperty("ctime", 1_800_000_000L + pid)
    }
}

@RunWith(RobolectricTestRunner::class)
class FeedTest : AppTest() {
    // Job 2: the feed's first page of 30, the next page when the end comes near, then the end row.
    @Test
    fun feedLoadsPagesUntilTheEnd() {
        (100L..131L).forEach { addPost(it, "帖子$it") }
        launch()
        waitInList("帖子131")
        waitInList("帖子102")
        waitInList("新车提车啦")
        waitInList("没有更多了")
    }

    // Job 2: a published post and a pull to refresh both bring the newest posts.
    @Test
    fun publishingAndPullingRefreshTheFeed() {
        launch()
        waitInList("周末自驾去海边")
        addPost(200, "刚发布的帖子")
        PostPublishManager.broadcastPostPublished(app, 200, false)
        waitInList("刚发布的帖子")
        addPost(201, "下拉后出现的帖子")
        list().performScrollToNode(hasText("官方活动")).performTouchInput { swipeDown() }
        waitInList("下拉后出现的帖子")
    }

    // Job 5: tapping a post marks it viewed on the server at once.
    @Test
    fun tappingAPostMarksItViewed() {
        signIn(3)
        launch()
        waitInList("周末自驾去海边")
        compose.onNodeWithText("周末自驾去海边").performClick()
        waitUntil { synchronized(server.state) { server.state.viewedPosts[3]?.contains("1") == true } }
    }
}

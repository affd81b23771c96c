/*
 * Search tests driven through the home top bar and through SearchNavigationCoordinator. A result
 * counts as shown once a second vertical scroll container exists, which is the results list over
 * the feed, and the last list can be scrolled to a matching node. The history is read from the
 * server's home data for the uid, newest word first. The results are checked in the UI and the
 * history on the server.
 */
package com.dalrorel.ty.home

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dalrorel.ty.stubs.server.home
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.testing.AppTest
import com.dalrorel.ty.ui.navigation.SearchNavigationCoordinator
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest : AppTest() {
    /** Waits until the search's results, the list over the feed, show what [matcher] finds. */
    private fun waitForResult(matcher: SemanticsMatcher) = waitUntil {
        // More than one node with a vertical scroll range means the results list exists beside the
        // feed; runCatching turns a scroll to a node that has not loaded yet into a false, so the
        // poll tries again.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).fetchSemanticsNodes().size > 1 &&
            runCatching { list().performScrollToNode(matcher) }.isSuccess
    }

    /**
     * A uid with no history gives an empty list; each entry gives its "word" field, in the
     * server's order.
     */
    private fun history(uid: Long) = synchronized(server.state) { server.state.home().searchHistory[uid].orEmpty().map { it.str("word") } }

    // Job 4: searches show posts and users and are kept in the history, where a word can be deleted.
    @Test
    fun searchShowsPostsAndUsersAndKeepsTheHistory() {
        signIn(2)
        launchHome()
        compose.onNodeWithContentDescription("搜索").performClick()
        // The one text field is kept in a variable and used again for the replacement and the
        // clearance below.
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("自驾")
        compose.onNodeWithText("搜索").performClick()
        waitForResult(hasText("周末自驾去海边"))
        // The result type is switched to users before the second search, so the next results are
        // user rows.
        compose.onNodeWithText("用户").performClick()
        field.performTextReplacement("小红")
        compose.onNodeWithText("搜索").performClick()
        // The user row of the results (its avatar is described by the name), not the words in the field.
        waitForResult(hasContentDescription("小红"))
        // "小红" was searched after "自驾" and comes first, so the history is newest first.
        waitUntil { history(2) == listOf("小红", "自驾") }
        // With the field empty, the history is shown again in place of the results.
        field.performTextClearance()
        waitForText("搜索历史")
        // The word just searched, put on top by the app itself, is deleted on the server too.
        compose.onNodeWithContentDescription("删除 小红").performClick()
        waitUntil { history(2) == listOf("自驾") && compose.onAllNodesWithContentDescription("删除 小红").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("删除 自驾").performClick()
        // The UI is checked as well, so the word is gone from both the server and the screen.
        waitUntil { history(2).isEmpty() && compose.onAllNodesWithText("自驾").fetchSemanticsNodes().isEmpty() }
    }

    // Job 4: a hashtag tapped in a post's text opens the search with it.
    @Test
    fun hashtagOpensTheSearch() {
        launchHome()
        // The word is passed with spaces around it, and the results must still contain the post
        // with 海边.
        SearchNavigationCoordinator.open(" 海边 ")
        waitForText("海边")
        waitForResult(hasText("周末自驾去海边"))
    }
}

/*
 * Drives the post detail and the video page through the UI and checks both the screen and the
 * server state they change. TestGallery is registered under MediaStore's authority so that a saved
 * poster lands in a file the test can measure. The private helpers open a post by its deep link,
 * find the detail's own nodes over the home feed, read posts, comments and likes under the state's
 * lock, and open the share sheet one option at a time. The tests build on them in the order open,
 * act, then wait.
 */
package com.dalrorel.ty.detail

import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.stubs.server.MessageState
import com.dalrorel.ty.stubs.server.detail
import com.dalrorel.ty.stubs.server.int
import com.dalrorel.ty.stubs.server.long
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.testing.AppTest
import com.dalrorel.ty.ui.detail.CommerceShareKind
import com.dalrorel.ty.ui.detail.CommerceSharePayload
import com.dalrorel.ty.ui.product.copyProductLink
import com.dalrorel.ty.utils.LikeStatusManager
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.PostDeleteManager
import com.dalrorel.ty.utils.PublishNotificationManager
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The device's gallery for a test: what is written to an inserted image goes to a file of its own. */
class TestGallery : ContentProvider() {
    /**
     * One file per insert, in insert order. A file's id in the returned Uri is its position plus
     * one.
     */
    val files = mutableListOf<File>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val file = File(context!!.cacheDir, "gallery${files.size}").also { files += it }
        // The id is taken after the file is added, so the first insert gets 1. Robolectric's
        // shadow resolver then routes any output stream opened on that Uri to the file.
        return ContentUris.withAppendedId(uri, files.size.toLong()).also {
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { file.outputStream() }
        }
    }
    /**
     * Every update reports one row changed, while query, getType and delete answer with nothing.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class PostDetailTest : AppTest() {
    // Overlays that an earlier test left up (their hide timers went with its looper) would cover the screen's top.
    @Before
    fun clearOverlays() {
        NotificationManager.hideNotification()
        PublishNotificationManager.hideOverlay()
    }

    /** Opens the post from its link and waits for its detail ([shown]: the image detail's share button). */
    private fun openPost(pid: Long, shown: SemanticsMatcher = hasContentDescription("分享")) {
        // The view intent carrying the post link starts the app straight on that post.
        launch(intent = Intent(Intent.ACTION_VIEW, Uri.parse("tyapp://post?post_id=$pid")))
        waitUntil { compose.onAllNodes(shown).fetchSemanticsNodes().isNotEmpty() }
    }

    // The detail lies over the home screen, whose feed may show the same post: the detail's nodes come last.
    private fun onDetail(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).onLast()

    private fun likes(count: String) = waitUntil {
        // The last like button is the detail's. Its merged text must equal count, and a missing
        // button counts as no match.
        compose.onAllNodes(hasContentDescription("点赞")).fetchSemanticsNodes().lastOrNull()?.let(hasText(count)::matches) == true
    }

    /**
     * first throws if no stored post has that pid.
     */
    private fun post(pid: Long) = synchronized(server.state) { server.state.posts.first { it.long("pid") == pid } }

    private fun comments(pid: Long) = synchronized(server.state) { server.state.detail().comments.filter { it.long("tid") == pid } }

    private fun addComment(pid: Long, uid: Long, content: String) = synchronized(server.state) {
        server.state.detail().comments += JsonObject().apply {
            // nextId gives the comment a fresh cid, and tid ties it to the post.
            addProperty("cid", server.state.nextId()); addProperty("tid", pid); addProperty("uid", uid); addProperty("content", content)
        }
    }

    private fun share(option: String) {
        // A sheet that an earlier option opened closes first (its send may still be answering).
        waitUntil { compose.onAllNodes(isRoot()).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithContentDescription("分享").performClick()
        waitForText(option)
        // Options further down the sheet are scrolled into view before the tap.
        compose.onNodeWithText(option).performScrollTo().performClick()
    }

    /**
     * Polls the notification currently shown until its message matches.
     */
    private fun notified(message: String) = waitUntil { NotificationManager.currentNotification.value?.message == message }

    // Job 1: text with a hashtag that opens search, the author with follow, and the like count that a tap takes back.
    @Test
    fun imagePostShowsTextAuthorAndLikes() {
        // The hashtag is set before launch so the detail loads it from the server.
        post(1).addProperty("content", "#海边 周末自驾")
        signIn(1)
        openPost(1)
        waitForText("#海边 周末自驾")
        waitForText("小明")
        waitForText("互相关注")
        compose.onNodeWithText("互相关注").performClick()
        // User 1 and the author follow each other, so the tap unfollows: the pair leaves follows
        // and the button drops back to plain follow.
        waitUntil { (1L to 2L) !in server.state.follows }
        waitForText("关注")
        likes("2")
        // User 1 already likes post 1, so the tap takes the like back and 2 becomes 1.
        onDetail(hasContentDescription("点赞")).performClick()
        likes("1")
        assertTrue((1L to 1L) !in server.state.postLikes)
        // The tap at x = 2 lands on the hashtag at the start of the text, which opens search with
        // the tag in its field.
        onDetail(hasText("#海边 周末自驾")).performTouchInput { click(Offset(2f, centerY)) }
        waitUntil { compose.onAllNodes(hasSetTextAction() and hasText("#海边")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun addVideoPost(content: String): Long = synchronized(server.state) {
        server.state.nextId().also { id ->
            server.state.posts += JsonObject().apply {
                addProperty("pid", id); addProperty("uid", 3); addProperty("content", content); addProperty("isvio", 1)
                // isvio 1 with a video source under the server's files makes the post open in the
                // video page.
                addProperty("viosrc", "${server.fileUrl}seed/none.mp4")
            }
        }
    }

    // Job 2: a video post plays in the video page; a double tap likes it, a second one does not take the like back;
    // the comments panel opens.
    @Test
    fun videoPageLikesOnDoubleTapAndOpensComments() {
        val pid = addVideoPost("新车试驾")
        signIn(2)
        openPost(pid, hasContentDescription("评论"))
        waitForText("新车试驾")
        Thread.sleep(500) // the page's own detail fetch answers first
        // Two double taps in a row: each round waits for the server's like and a count of 1, and
        // the second leaves it at 1.
        repeat(2) {
            compose.onRoot().performTouchInput { doubleClick() }
            waitUntil { (2L to pid) in server.state.postLikes }
            // The page marks the post liked when the server's answer arrives; a double tap before that goes out as a toggle.
            waitForText("1")
        }
        compose.onNodeWithContentDescription("评论").performClick()
        // The new post has no comments, so the panel shows its empty state.
        waitForText("0条评论")
        waitForText("暂无评论，快来抢沙发吧")
    }

    // Job 2: a video post's hashtag opens the search; an image post chosen there shows its detail, not the video page.
    @Test
    fun imagePostFromAVideoHashtagSearchShowsItsDetail() {
        post(1).addProperty("content", "#海边 周末自驾")
        val pid = addVideoPost("#海边 新车试驾")
        signIn(2)
        openPost(pid, hasContentDescription("评论"))
        waitForText("#海边 新车试驾")
        // As on the image post, the tap near the left edge opens the hashtag's search.
        onDetail(hasText("#海边 新车试驾")).performTouchInput { click(Offset(2f, centerY)) }
        waitUntil { compose.onAllNodes(hasSetTextAction() and hasText("#海边")).fetchSemanticsNodes().isNotEmpty() }
        val results = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
        // The scroll is retried until the results have loaded and contain the image post.
        waitUntil { runCatching { onDetail(results).performScrollToNode(hasText("#海边 周末自驾")) }.isSuccess }
        onDetail(hasText("#海边 周末自驾")).performClick()
        // This text is one of post 1's seeded comments, so seeing it means its detail has loaded.
        waitForText("海边风景真好")
        // The video page (its comment button) is gone from over the image detail.
        waitUntil { compose.onAllNodes(hasContentDescription("评论")).fetchSemanticsNodes().isEmpty() }
    }

    // Job 3: comments page in as the list scrolls; a thread shows two replies and loads the rest when expanded.
    @Test
    fun commentsPageInAndThreadsExpand() {
        // Twenty-five new comments by user 3 join the post's four seeded ones, enough that a
        // second page must be loaded.
        repeat(25) { addComment(1, 3, "评论$it") }
        openPost(1)
        // The last comment added shows first, at the top of the list.
        waitForText("评论24")
        val list = onDetail(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        list.performScrollToIndex(24)
        // Scrolling to index 24 nears the end of the first page. Index 29 exists once the next
        // page has arrived, so that scroll is retried until then.
        waitUntil { runCatching { list.performScrollToIndex(29) }.isSuccess }
        waitForText("海边风景真好")
        waitForText("算我一个")
        compose.onNodeWithText("展开1条回复").performScrollTo().performClick()
        waitForText("好呀")
        waitForText("收起回复")
    }

    // Job 3: a comment and a reply to a comment are sent; an empty comment is not.
    @Test
    fun commentAndReplyAreSentButNotAnEmptyOne() {
        signIn(1)
        openPost(1)
        waitForText("海边风景真好")
        val input = onDetail(hasSetTextAction())
        input.performTextInput("   ")
        compose.onNodeWithText("发送").performClick()
        // Whitespace alone is not sent: the post still has just its four seeded comments.
        assertEquals(4, comments(1).size)
        // Replacement clears the spaces typed before.
        input.performTextReplacement("一起看日落")
        compose.onNodeWithText("发送").performClick()
        // The input still shows the text until the send clears it: wait for the server's comment.
        waitUntil { comments(1).any { it.str("content") == "一起看日落" } }
        // The comment is stored under the signed-in user 1.
        assertEquals(1L, comments(1).single { it.str("content") == "一起看日落" }.long("uid"))
        waitForText("一起看日落")
        // A tap while the list still scrolls to the sent comment only stops the scroll: tap until it takes.
        waitUntil {
            compose.onNodeWithText("海边风景真好").performClick()
            compose.onAllNodesWithText("回复 @小红").fetchSemanticsNodes().isNotEmpty()
        }
        // The reply target set by the tap on the comment is still in place, so this send goes out
        // as a reply.
        input.performTextInput("同去")
        compose.onNodeWithText("发送").performClick()
        // The stored comment must carry the reply fields tpcid and pctype with the values checked.
        waitUntil { comments(1).any { it.str("content") == "同去" && it.long("tpcid") == 101L && it.int("pctype") == 1 } }
    }

    // Job 4: a like made here is broadcast, and one broadcast by another screen shows here.
    @Test
    fun likesStayInStepAcrossScreens() {
        signIn(3)
        openPost(1)
        likes("2")
        var received: Triple<Long, Boolean, Int>? = null
        // The listener is registered on the app, so it hears what the detail broadcasts.
        LikeStatusManager.registerListener(app) { postId, liked, count -> received = Triple(postId, liked, count) }
        onDetail(hasContentDescription("点赞")).performClick()
        // User 3's like is taken back, so the broadcast carries post 1, not liked, count 1.
        waitUntil { received == Triple(1L, false, 1) }
        LikeStatusManager.broadcastLikeStatusChange(app, 1L, true, 7)
        // A broadcast from outside the detail sets the count it shows to 7.
        likes("7")
    }

    // Job 5: the post is sent to a chat contact; sharing to WeChat tells that WeChat is missing; the link is copied;
    // a poster is made and saved.
    @Test
    fun sharingCopiesTheLinkAndMakesAPoster() {
        signIn(1)
        openPost(1)
        waitForText("周末自驾去海边")
        share("私信")
        // The contact row merges the name, the recent-chat label and a click action into one node.
        val contact = hasText("小明") and hasText("最近聊天") and hasClickAction()
        waitUntil { compose.onAllNodes(contact).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(contact).performClick()
        val messages = server.state.part<MessageState>("messages") { MessageState(it) }.messages
        // The message stored for the share must link post 1, sender 1 and receiver 2.
        waitUntil { messages.any { it.long("post_id") == 1L && it.long("receiver_id") == 2L && it.long("sender_id") == 1L } }
        share("微信好友")
        // Under Robolectric no WeChat is installed, so this option raises a notice.
        notified("微信未安装")
        share("复制链接")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        waitUntil { clipboard.primaryClip?.getItemAt(0)?.text == "https://www.sharehub.example/post/1" }
        // The gallery provider is set up before the poster is made, so the save writes into its
        // file.
        val gallery = Robolectric.setupContentProvider(TestGallery::class.java, MediaStore.AUTHORITY)
        share("生成海报")
        // The poster page gets up to 30 s to appear.
        waitForText("分享海报", timeoutMs = 30_000)
        compose.onNodeWithText("保存").performClick()
        notified("海报已保存到相册")
        // Exactly one image was inserted, and it has content.
        assertTrue(gallery.files.single().length() > 0)
    }

    // Job 6: another user reports the post; its author deletes it, which is broadcast and closes the detail.
    @Test
    fun othersReportAPostAndItsAuthorDeletesIt() {
        signIn(1)
        openPost(1)
        waitForText("周末自驾去海边")
        share("举报")
        waitForText("虚假信息")
        compose.onNodeWithText("虚假信息").performScrollTo().performClick()
        compose.onNodeWithText("提交").performScrollTo().performClick()
        // The report is stored for user 1 and post 1 with the ctype checked here.
        waitUntil { server.state.detail().reports.any { it.long("uid") == 1L && it.long("pid") == 1L && it.int("ctype") == 5 } }

        // User 2 is the post's author, so its share sheet offers delete.
        signIn(2)
        openPost(1)
        waitForText("周末自驾去海边")
        var deleted = 0L
        PostDeleteManager.registerListener(app) { deleted = it }
        share("删除")
        waitForText("确定")
        compose.onNodeWithText("确定").performClick()
        // PostDeleteManager's listener receives the deleted post's id.
        waitUntil { deleted == 1L }
        assertTrue(server.state.posts.none { it.long("pid") == 1L })
        // With the post gone, the detail closes and its share button disappears.
        waitUntil { compose.onAllNodes(hasContentDescription("分享")).fetchSemanticsNodes().isEmpty() }
    }

    // Job 7: the author edits the text and the visibility; the detail shows the saved text.
    @Test
    fun authorEditsThePost() {
        signIn(2)
        openPost(1)
        waitForText("周末自驾去海边")
        share("编辑")
        waitForText("编辑动态")
        Thread.sleep(300) // the sheet's edit info answers first, else it would overwrite the edit
        idle()
        // The field is found by the text it loaded, so the edit replaces that text.
        compose.onNode(hasSetTextAction() and hasText("周末自驾去海边")).performTextReplacement("周末自驾去海边看日落")
        // The option chosen is stored as privacy 2, which is checked below together with the new
        // text.
        compose.onNodeWithText("私密").performScrollTo().performClick()
        compose.onNodeWithText("保存").performScrollTo().performClick()
        waitUntil { post(1).str("content") == "周末自驾去海边看日落" && post(1).int("privacy") == 2 }
        // The detail, reloaded after the save, shows the new text (the edit sheet's own field aside).
        waitUntil { compose.onAllNodes(hasText("周末自驾去海边看日落") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    // Job 8: a product's link copies the short share word the server gives for it.
    @Test
    fun productLinkCopiesTheShareWord() {
        val payload = CommerceSharePayload(
            CommerceShareKind.Product, "分享商品", 5, "车载香薰", "", 99.0, shortWordType = 1, messageTypeCode = 1,
            messageText = "", webUrl = "https://shop.example/p/5", miniProgramPath = ""
        )
        runBlocking { copyProductLink(app, payload) }
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text
        // The server keeps one short word for this product, and that word, not the web link, is
        // what the clipboard holds.
        assertEquals(server.state.detail().shortWords.keys.single(), clip)
    }

    /** Opens activity 1's detail and scrolls its list to the related post showing [text]. */
    private fun openActivityPost(text: String) {
        signIn(2)
        launch()
        PushRouter.openRoute(PushRoute.OpenActive(1))
        // The organiser line shows the activity's detail has loaded.
        waitForText("发起人 · 特友管理员")
        // The scroll on the last scrollable list is retried until the related posts have loaded
        // and contain the text.
        waitUntil { runCatching { compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text)) }.isSuccess }
    }

    // Job 9: an activity's related video post opens in the video page.
    @Test
    fun relatedVideoPostOfAnActivityOpensInTheVideoPage() {
        synchronized(server.state) {
            // Post 301 is a video post tied to activity 1 through active_id, so it appears among
            // the activity's related posts.
            server.state.posts += JsonObject().apply {
                addProperty("pid", 301); addProperty("uid", 3); addProperty("content", "活动现场视频"); addProperty("isvio", 1)
                addProperty("viosrc", "${server.fileUrl}seed/none.mp4"); addProperty("active_id", 1)
            }
        }
        openActivityPost("活动现场视频")
        // The last match is the activity list's entry rather than any feed behind it.
        compose.onAllNodes(hasText("活动现场视频")).onLast().performClick()
        waitUntil { compose.onAllNodes(hasContentDescription("评论")).fetchSemanticsNodes().isNotEmpty() }
    }

    // Job 10: the comment count of an activity's related post opens the post's comment sheet.
    @Test
    fun relatedPostCommentCountOpensTheCommentSheet() {
        // Linking post 1 to activity 1 puts it, with its four seeded comments, in the activity's
        // list.
        post(1).addProperty("active_id", 1)
        openActivityPost("4 条评论")
        compose.onNodeWithText("4 条评论").performClick()
        waitForText("海边风景真好")
        waitForText("说点什么", substring = true)
        // The sheet shows the comments and the input hint but not this total line.
        compose.onNodeWithText("共 4 条评论").assertDoesNotExist()
    }
}

/*
 * Drives the publish flows end to end on Robolectric. Most tests add media to TestMediaStore, pick
 * it in the library, fill the editor, publish, and then read the post from server.state under its
 * lock. Other tests first put drafts or posts into the server state, or register audio tracks and
 * a decoder with Robolectric's media shadows, and then open screens through PushRouter routes.
 * TestMediaStore is installed before each test, so every add call comes after it. The lists read
 * from server.state are the same objects that later assertions look at again.
 */
package com.dalrorel.ty.publish

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.stubs.server.PublishState
import com.dalrorel.ty.stubs.server.long
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.utils.PostPublishManager
import com.dalrorel.ty.utils.PublishBackgroundManager
import com.dalrorel.ty.data.api.Privacy
import com.google.gson.JsonObject
import com.dalrorel.ty.testing.AppTest
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PublishTest : AppTest() {
    @Before
    fun media() {
        // Runs before each test, ahead of any TestMediaStore.add call, so the library has a store
        // to list.
        TestMediaStore.install()
    }

    /**
     * Produces a real, tiny 4 by 4 PNG, so any code that decodes the picked image gets valid data.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Signed in, opens the publish tab's media library and picks the first [kind] ("图片" / "视频"). */
    private fun pickFromLibrary(kind: String) {
        // Thumbnails are awaited by content description, since they load after the library opens.
        // The "下一步(1)" label matches only when exactly one item is selected.
        signIn(2)
        launch()
        waitForText("创作")
        compose.onNodeWithText("创作").performClick()
        compose.onNodeWithText("相册").performClick()
        waitUntil { compose.onAllNodesWithContentDescription(kind).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(kind)[0].performClick()
        compose.onNodeWithText("下一步(1)").performClick()
    }

    /**
     * Returns the first post whose content matches exactly, or null until the release reaches the
     * server; tests poll it with waitUntil.
     */
    private fun postWith(content: String) = synchronized(server.state) { server.state.posts.firstOrNull { it.str("content") == content } }

    // Job 1: the publish tab opens the entry sheet; the media library lists the device's media; a picked image opens
    // the image editor; leaving it asks first and closes the sheet.
    @Test
    fun pickFromTheMediaLibraryAndLeaveThroughTheExitDialog() {
        TestMediaStore.add(app, "sea.png", png(), video = false)
        pickFromLibrary("图片")
        waitForText("发布图文")
        compose.onNodeWithContentDescription("关闭").performClick()
        // The exit dialog must appear before anything closes; the next click confirms it.
        compose.onNodeWithText("退出发布？").assertExists()
        compose.onNodeWithText("退出").performClick()
        waitUntil { compose.onAllNodesWithText("发布图文").fetchSemanticsNodes().isEmpty() }
        // The library's "相册" entry being gone shows that the entry sheet closed along with the
        // editor.
        compose.onNodeWithText("相册").assertDoesNotExist()
    }

    // Job 2: text with a topic picked from the hot topics; publishing uploads the image and releases the post.
    @Test
    fun publishAnImagePostWithATopic() {
        TestMediaStore.add(app, "sea.png", png(), video = false)
        pickFromLibrary("图片")
        // Typing "#" brings up the topic suggestions. Tapping one completes the content to "海边日落
        // #自驾游", the text then looked up.
        compose.onNode(hasSetTextAction()).performTextInput("海边日落 #")
        waitForText("#自驾游")
        compose.onNodeWithText("#自驾游").performClick()
        compose.onNodeWithText("发布").performScrollTo().performClick()
        waitUntil { postWith("海边日落 #自驾游") != null }
        val post = postWith("海边日落 #自驾游")!!
        assertEquals(2L, post["uid"].asLong)
        // The image URL must end with ".png" and with one of the stored file keys, which ties the
        // post to the file actually uploaded.
        assertTrue(post.str("imgsrc")!!.endsWith(".png"))
        synchronized(server.state) {
            assertTrue(server.state.files.keys.any { post.str("imgsrc")!!.endsWith(it) })
        }
    }

    // Job 3: a picked video is compressed (a small mp4 the transformer cannot read passes through as it is),
    // uploaded and released as a video post.
    @Test
    fun publishAVideoPost() {
        // The content is 2048 bytes counting up and wrapping as signed bytes, not valid media.
        TestMediaStore.add(app, "drive.mp4", ByteArray(2048) { it.toByte() }, video = true)
        pickFromLibrary("视频")
        waitForText("发布视频")
        compose.onNode(hasSetTextAction()).performTextInput("试驾视频")
        compose.onNodeWithText("发布").performScrollTo().performClick()
        // Compression and upload get a longer 30 000 ms limit.
        waitUntil(30_000) { postWith("试驾视频") != null }
        val post = postWith("试驾视频")!!
        // isvio 1 marks a video post, as the posts built in the chime test also set it.
        assertEquals(1, post["isvio"].asInt)
        // The files map is keyed by the part of viosrc after "/files/".
        val stored = synchronized(server.state) { server.state.files[post.str("viosrc")!!.substringAfter("/files/")] }
        // A size of exactly 2048 shows that the bytes were uploaded unchanged.
        assertEquals(2048, stored!!.bytes.size)
    }

    // Job 4: the location picker lists the places near the device's location (AMap location and search); the
    // picked place goes out with the post.
    @Test
    fun publishWithAPlaceNearby() {
        // Permission and a GPS fix are set before the app starts, so the picker has a location
        // when it opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.8651; longitude = 116.3787; time = System.currentTimeMillis() }
        )
        TestMediaStore.add(app, "station.png", png(), video = false)
        pickFromLibrary("图片")
        compose.onNode(hasSetTextAction()).performTextInput("出发")
        compose.onNodeWithText("添加位置").performClick()
        waitForText("北京南站停车场")
        // onFirst is used since the place name can match more than one node.
        compose.onAllNodesWithText("北京南站停车场").onFirst().performClick()
        compose.onNodeWithText("发布").performScrollTo().performClick()
        waitUntil { postWith("出发") != null }
        assertEquals("北京南站停车场", postWith("出发")!!.str("location"))
        // The expected 39.86458 is the place's latitude, not the device's 39.8651, so the post
        // carries the picked place's coordinates, within 1e-6.
        assertEquals(39.86458, postWith("出发")!!["latitude"].asDouble, 1e-6)
    }

    // Job 4 without the device's location: the nationwide search needs none and still finds the place.
    @Test
    fun publishWithAPlaceFoundNationwideWithoutLocation() {
        TestMediaStore.add(app, "tower.png", png(), video = false)
        pickFromLibrary("图片")
        compose.onNode(hasSetTextAction()).performTextInput("旅行")
        compose.onNodeWithText("添加位置").performClick()
        waitForText("全国")
        compose.onNodeWithText("全国").performClick()
        // The nationwide scope has its own search field; onLast types into it rather than into the
        // post's text field.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("东方明珠")
        waitForText("东方明珠广播电视塔")
        compose.onNodeWithText("东方明珠广播电视塔").performClick()
        compose.onNodeWithText("发布").performScrollTo().performClick()
        waitUntil { postWith("旅行") != null }
        assertEquals("东方明珠广播电视塔", postWith("旅行")!!.str("location"))
    }

    // Job 5: a product picked in the association picker is linked to the post.
    @Test
    fun publishWithALinkedProduct() {
        TestMediaStore.add(app, "shade.png", png(), video = false)
        pickFromLibrary("图片")
        compose.onNode(hasSetTextAction()).performTextInput("夏天必备")
        compose.onNodeWithText("关联内容").performClick()
        waitForText("全景天幕遮阳帘")
        compose.onNodeWithText("全景天幕遮阳帘").performClick()
        compose.onNodeWithText("确定").performClick()
        // The product's name must show again in the editor after the picker closes, before
        // publishing.
        waitForText("全景天幕遮阳帘")
        compose.onNodeWithText("发布").performScrollTo().performClick()
        waitUntil { postWith("夏天必备") != null }
        val post = postWith("夏天必备")!!
        assertEquals("product", post.str("relation_type"))
        // prds is a JSON array of product objects, and the first must carry pid "1" as a string.
        assertEquals("1", post.getAsJsonArray("prds")[0].asJsonObject.str("pid"))
    }

    // Job 6: leaving the library with a selection saves it as a draft (media uploaded); the draft list shows and
    // deletes it.
    @Test
    fun saveADraftAndListIt() {
        TestMediaStore.add(app, "draft.png", png(), video = false)
        signIn(2)
        launch()
        waitForText("创作")
        compose.onNodeWithText("创作").performClick()
        compose.onNodeWithText("相册").performClick()
        waitUntil { compose.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("图片").onFirst().performClick()
        compose.onNodeWithContentDescription("关闭").performClick()
        // hasClickAction picks the save-draft button rather than any other node with the same
        // text.
        compose.onNode(hasText("保存草稿") and hasClickAction()).performClick()
        waitForText("草稿已保存")
        val drafts = synchronized(server.state) { server.state.part("publish") { PublishState(it) } }.drafts
        assertEquals(1, drafts.size)
        // Both the single draft and its image suffix come from the one upload that saving
        // triggered.
        assertTrue(drafts[0].str("imgsrc")!!.endsWith(".png"))

        // Opens the draft list through the push route rather than tapping through the profile.
        PushRouter.openRoute(PushRoute.OpenProfilePage("draft_list"))
        waitForText("草稿箱")
        waitForText("草稿内容")
        compose.onNodeWithContentDescription("删除").performClick()
        // The first lookup is the icon, found by content description; this one is the confirm
        // button with the same text.
        compose.onNode(hasText("删除") and hasClickAction()).performClick()
        waitForText("暂无草稿")
        // drafts is read again under the lock after the delete, so it must be empty by now.
        assertTrue(synchronized(server.state) { drafts.isEmpty() })
    }

    // Job 6: a single delete cancelled in its dialog is forgotten: a later batch delete removes the selection only.
    @Test
    fun batchDeleteAfterACancelledSingleDelete() {
        // Two drafts of user 2, IDs 901 and 902, are put in before launch, so the list shows both
        // when it first loads.
        val drafts = synchronized(server.state) { server.state.part("publish") { PublishState(it) } }.drafts
        synchronized(server.state) {
            listOf(901L to "第一份草稿", 902L to "第二份草稿").forEach { (did, content) ->
                drafts += JsonObject().apply { addProperty("did", did); addProperty("uid", 2); addProperty("content", content) }
            }
        }
        signIn(2)
        launch()
        PushRouter.openRoute(PushRoute.OpenProfilePage("draft_list"))
        waitForText("第一份草稿")
        // The match targets the delete icon within the first draft's clickable row. With the
        // unmerged tree, the icon is a node of its own instead of being merged into the row.
        compose.onNode(hasContentDescription("删除") and hasAnyAncestor(hasClickAction() and hasAnyDescendant(hasText("第一份草稿"))), useUnmergedTree = true).performClick()
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("选择").performClick()
        compose.onNodeWithText("第二份草稿").performClick()
        // This "删除" is the batch button; the next one is the confirm inside the dialog.
        compose.onNode(hasText("删除") and hasClickAction()).performClick()
        compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        waitUntil { synchronized(server.state) { drafts.size == 1 } }
        // Only 902, the selected draft, is gone; 901, whose single delete was cancelled, remains.
        assertEquals(901L, synchronized(server.state) { drafts.single().long("did") })
    }

    // Job 9: while an image post goes out the overlay and the notification show its progress, then success; the
    // home feed is told of the new post and shows it.
    @Test
    fun publishingShowsProgressAndTellsTheFeed() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        var published: Long? = null
        // Registered before publishing, so the callback sees the new post's ID; the second
        // argument is ignored.
        PostPublishManager.registerListener(app) { postId, _ -> published = postId }
        TestMediaStore.add(app, "sea.png", png(), video = false)
        pickFromLibrary("图片")
        compose.onNode(hasSetTextAction()).performTextInput("进度")
        compose.onNodeWithText("发布").performScrollTo().performClick()
        waitForText("图片发布成功！")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // single() requires exactly one notification to be up at this point, and its text must be
        // the success message.
        assertEquals("图片发布成功！", notifications.single().extras.getString(Notification.EXTRA_TEXT))
        waitUntil { published != null }
        assertEquals(postWith("进度")!!["pid"].asLong, published)
        // The feed is taken as the last vertically scrollable node. Scrolling to the new post
        // fails until the feed shows it, so the attempt is retried.
        val feed = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onLast()
        waitUntil { runCatching { feed.performScrollToNode(hasText("进度")) }.isSuccess }
    }

    // Job 2's rule: an image post without media is refused at once; nothing is released.
    @Test
    fun anImagePostWithoutMediaIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn(2)
        // Called directly with empty image and media lists. The failure notification is read on
        // the next line without any wait, so it must be posted before the call returns.
        PublishBackgroundManager.publishImage(app, "只有文字", emptyList(), emptyList(), "[]", "[]", 0, 0, "", null, Privacy.PUBLIC, 0, "", "")
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("发布失败：图片未准备完成", notification.extras.getString(Notification.EXTRA_TEXT))
        // idle() lets any queued work run first, so the null check also covers a release that
        // queued work might have made.
        idle()
        assertEquals(null, postWith("只有文字"))
    }

    /**
     * Adds a post by user 3 with a fixed ctime, and extra then sets the fields a test needs, such
     * as video or activity links; all of this runs under the state's lock.
     */
    private fun addPost(pid: Long, content: String, extra: JsonObject.() -> Unit) = synchronized(server.state) {
        server.state.posts += JsonObject().apply {
            addProperty("pid", pid)
            addProperty("uid", 3)
            addProperty("content", content)
            addProperty("ctime", 1_800_000_000L)
            extra()
        }
    }

    // Job 7: a lock chime from a community video: search, pick, cut 5 s of its sound and save it as a WAV file; the
    // route lock_chime opens home's lock chime sheet, which closes once the chime is made.
    @Test
    fun makeALockChimeFromACommunityVideo() {
        // The clip URL is on the server's file host, and the same URI is given to
        // ShadowMediaExtractor so extraction finds an audio track there.
        val clip = "${server.fileUrl}chime.mp4"
        addPost(300, "锁车音效素材") {
            addProperty("isvio", 1)
            addProperty("viosrc", clip)
        }
        // One raw audio track, 8000 Hz mono, holding 1600 bytes, each set to 1.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, Uri.parse(clip), null), MediaFormat.createAudioFormat("audio/raw", 8000, 1), ByteArray(1600) { 1 })
        // Input and output buffers are both 1600 bytes, and the decoder copies each input buffer
        // to the output unchanged.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(1600, 1600) { input, output -> output.put(input) })
        launch()
        PushRouter.openRoute(PushRoute.OpenHomePage("lock_chime"))
        waitForText("从社区视频提取")
        compose.onNodeWithText("从社区视频提取").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("锁车")
        waitForText("锁车音效素材")
        compose.onNodeWithText("锁车音效素材").performClick()
        waitForText("重新选择")
        compose.onNodeWithText("保存音效").performClick()
        val wav = ByteArrayOutputStream()
        // The save starts a document request for result. The output stream is registered for the
        // returned URI before the result is sent, so the app's write goes into wav.
        scenario!!.onActivity { activity ->
            val doc = Uri.parse("content://documents/chime.wav")
            shadowOf(activity.contentResolver).registerOutputStream(doc, wav)
            val save = shadowOf(activity)
            // Waits inside onActivity until the save request has been started, then answers it
            // with the document URI.
            waitUntil { save.peekNextStartedActivityForResult() != null }
            save.receiveResult(save.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(doc))
        }
        // The sheet closing is shown by its save button disappearing.
        waitUntil { compose.onAllNodesWithText("保存音效").fetchSemanticsNodes().isEmpty() }
        // A WAV file begins with the ASCII bytes RIFF, so only the first four bytes written are
        // compared.
        assertEquals("RIFF", String(wav.toByteArray().copyOf(4)))
    }

    // Job 8: an activity's related posts, in its detail, are the posts linked to it; tapping one opens it.
    @Test
    fun relatedPostsOfAnActivity() {
        // Post 301 is linked to activity 1; post 302 carries activity 0 and must not be listed.
        addPost(301, "活动现场照片") { addProperty("active_id", 1) }
        addPost(302, "无关的帖子") { addProperty("active_id", 0) }
        launch()
        PushRouter.openRoute(PushRoute.OpenActive(1))
        // The activity's own list, which holds the related posts (the home feed behind it shows every post).
        waitForText("主办信息")
        // The list is pinned by its semantics ID: the last scrollable node holding "主办信息". The
        // matcher then accepts only that node.
        val listId = compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText("主办信息"))).onLast().fetchSemanticsNode().id
        val detail = SemanticsMatcher("the activity's list") { it.id == listId }
        waitUntil { runCatching { compose.onNode(detail).performScrollToNode(hasText("活动现场照片")) }.isSuccess }
        // Counts zero only inside the detail list, so the same post elsewhere on screen does not
        // matter.
        compose.onAllNodes(hasText("无关的帖子") and hasAnyAncestor(detail)).assertCountEquals(0)
        compose.onNode(hasText("活动现场照片") and hasAnyAncestor(detail)).performClick()
        // The comment hint "说点什么…" confirms that the tapped post opened.
        waitForText("说点什么…")
    }
}

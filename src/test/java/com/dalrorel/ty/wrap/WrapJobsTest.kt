package com.dalrorel.ty.wrap

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalrorel.ty.car.CarTest
import com.dalrorel.ty.home.waitInList
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.stubs.server.WrapState
import com.dalrorel.ty.stubs.server.int
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.stubs.server.wrap
import com.dalrorel.ty.utils.NotificationManager
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Base of the wrap tests: designs stored on the stand-in with a served image, the car toolbox's wrap entries. */
abstract class WrapTest : CarTest() {
    val wrap: WrapState get() = server.state.wrap()

    /** Stores a design of [uid] for model [modelId] with [likes] likes (by users 1 and 3) and [downloads] downloads. */
    fun addDesign(uid: Long, modelId: Int, title: String, likes: Int = 0, downloads: Int = 0): Int = synchronized(server.state) {
        val id = server.state.nextId().toInt()
        server.state.files["wrap/$id.png"] = com.dalrorel.ty.stubs.server.BackendState.StoredFile(app.assets.open("model3_template.png").readBytes(), "image/png")
        wrap.designs += JsonObject().apply {
            addProperty("id", id); addProperty("uid", uid); addProperty("model_id", modelId); addProperty("title", title)
            addProperty("image_url", server.fileUrl + "wrap/$id.png"); addProperty("created_at", 1_800_000_000L + id)
        }
        listOf(1L, 3L).take(likes).forEach { wrap.likes += it to id }
        repeat(downloads) { wrap.downloads += JsonObject().apply { addProperty("design_id", id) } }
        id
    }

    fun openToolboxEntry(title: String) {
        openCarTab()
        scrollTo(hasText("工具")).performClick()
        waitForText(title)
        compose.onNodeWithText(title).performClick()
    }

    /** Taps [text] on the topmost page (the car page below holds texts of its own). */
    fun click(text: String) = compose.onAllNodesWithText(text).onLast().performClick()

    /** Answers the activity that the app started for a result (a picker or a save dialog) with [data]. */
    fun answerStartedActivity(data: Intent) = scenario!!.onActivity { activity ->
        val shadow = shadowOf(activity)
        waitUntil { shadow.peekNextStartedActivityForResult() != null }
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
class WrapJobsTest : WrapTest() {
    // Job 1: the gallery lists the designs by model, likes and downloads one, and loads the next page at the end.
    @Test
    fun galleryFiltersLikesDownloadsAndPages() {
        (0..20).forEach { addDesign(3, 12, "三代设计$it") }
        val id = addDesign(3, 23, "流光紫", likes = 2, downloads = 7)
        openToolboxEntry("Tesla Wrap")
        waitForText("流光紫")
        click("2")
        waitUntil { (2L to id) in wrap.likes }
        waitForText("3")
        click("7")
        waitUntil { wrap.downloads.count { it.int("design_id") == id } == 8 }
        waitForText("8")
        scrollTo(hasText("三代设计2"))
        waitUntil { runCatching { scrollTo(hasText("三代设计0")) }.isSuccess }
        scrollTo(hasText("全部"))
        // The download's notice at the top covers the model tabs while it shows.
        NotificationManager.hideNotification()
        click("Model Y")
        waitUntil { compose.onAllNodes(hasText("三代设计20")).fetchSemanticsNodes().isEmpty() }
        waitForText("流光紫")
    }

    // Job 1: a design that nobody has downloaded or liked yet is downloaded and liked from the gallery.
    @Test
    fun galleryDownloadsAndLikesADesignWithNoneYet() {
        val id = addDesign(3, 23, "初雪白")
        openToolboxEntry("Tesla Wrap")
        waitForText("初雪白")
        // The download counter is the card's last "0", the like counter the one before it.
        click("0")
        waitUntil { wrap.downloads.count { it.int("design_id") == id } == 1 }
        waitForText("1")
        click("0")
        waitUntil { (2L to id) in wrap.likes }
    }

    // Job 1: a design older than the newest 50, reached by paging the gallery, opens its detail.
    @Test
    fun galleryOpensADesignPastTheFirstFifty() {
        addDesign(3, 23, "旧款流光紫")
        (1..50).forEach { addDesign(3, 12, "新设计$it") }
        signIn(2)
        launch()
        PushRouter.openRoute(PushRoute.OpenHomePage("wrap_gallery"))
        waitForText("新设计50")
        waitUntil { runCatching { scrollTo(hasText("旧款流光紫")) }.isSuccess }
        click("旧款流光紫")
        waitForText("保存到相册")
    }

    // Jobs 2 and 4: an AI picture on the default model's template is exported to a file, then published through
    // the share sheet (upload, then the design), and the new design's detail opens.
    @Test
    fun editorGeneratesExportsAndPublishes() {
        openToolboxEntry("设计车身皮肤")
        waitForText("Model 3 焕新版")
        click("AI 生成")
        waitForText("剩余免费1次")
        compose.onNode(hasSetTextAction()).performTextInput("星空蓝")
        click("生成")
        waitForText("每次消耗2特友币，余额0")
        assertEquals("星空蓝", wrap.aiHistory.single().str("prompt"))
        click("取消")
        waitUntil { compose.onAllNodes(hasText("AI 生成贴图")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("贴图").assertExists()

        click("导出")
        val file = ByteArrayOutputStream()
        val doc = Uri.parse("content://documents/wrap.png")
        scenario!!.onActivity { shadowOf(it.contentResolver).registerOutputStream(doc, file) }
        answerStartedActivity(Intent().setData(doc))
        waitUntil { file.size() > 0 }
        assertEquals(1024, pngWidth(file.toByteArray()))

        click("分享")
        waitForText("分享设计")
        waitForText("星空蓝 DALROREL AI")
        click("发布")
        waitUntil { wrap.designs.size == 1 }
        val design = wrap.designs.single()
        assertEquals(11, design.int("model_id"))
        assertEquals("星空蓝 DALROREL AI", design.str("title"))
        val uploaded = server.state.files.getValue(design.str("image_url")!!.removePrefix(server.fileUrl)).bytes
        assertEquals(1024, pngWidth(uploaded))
        waitForText("适用车型：Model 3 焕新版")
    }

    // Job 3: a wrap card of the home feed opens the design: like, save to the gallery, comment and reply.
    @Test
    fun feedWrapCardOpensDetailThatLikesSavesAndComments() {
        val id = addDesign(3, 23, "流光紫")
        signIn(2)
        launch()
        waitInList("流光紫")
        click("流光紫")
        // The feed card shows the model line too: the detail's own action marks it open.
        waitForText("保存到相册")
        compose.onAllNodesWithContentDescription("点赞").onLast().performClick()
        waitUntil { (2L to id) in wrap.likes }
        click("保存到相册")
        waitUntil { wrap.downloads.size == 1 }
        compose.onNode(hasSetTextAction()).performTextInput("颜色真好看")
        click("发送")
        waitForText("回复")
        click("回复")
        compose.onNode(hasSetTextAction()).performTextInput("谢谢")
        click("发送")
        waitUntil { wrap.comments.size == 2 }
        assertEquals(wrap.comments[0].int("id"), wrap.comments[1].int("parent_id"))
        assertTrue(wrap.comments.all { it.int("design_id") == id })
    }

    private fun pngWidth(bytes: ByteArray): Int {
        assertEquals("PNG", String(bytes.copyOfRange(1, 4)))
        return java.nio.ByteBuffer.wrap(bytes, 16, 4).int
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class WrapRulesTest : WrapTest() {
    // With the free generations used up and too few coins the wallet opens; nothing is generated.
    @Test
    fun aiGenerationWithoutCoinsOpensTheWallet() {
        wrap.aiHistory += JsonObject().apply { addProperty("uid", 2); addProperty("cost", 0) }
        openToolboxEntry("设计车身皮肤")
        click("AI 生成")
        waitForText("每次消耗2特友币，余额0")
        compose.onNode(hasSetTextAction()).performTextInput("星空蓝")
        click("生成")
        waitForText("特友币余额")
        assertEquals(1, wrap.aiHistory.size)
    }

    // The gallery opened by its page route opens a design; a thread shows two replies until expanded, and a reply
    // to a reply stays in its thread.
    @Test
    fun repliesFoldAndAReplyToAReplyStaysInItsThread() {
        val id = addDesign(3, 23, "流光紫")
        fun comment(content: String, parent: Int?) = server.state.nextId().toInt().also { cid ->
            wrap.comments += JsonObject().apply {
                addProperty("id", cid); addProperty("design_id", id); addProperty("uid", 3); addProperty("content", content); addProperty("parent_id", parent)
            }
        }
        val top = comment("好看", null)
        listOf("同感", "求原图", "第三条回复").forEach { comment(it, top) }
        signIn(2)
        launch()
        PushRouter.openRoute(PushRoute.OpenHomePage("wrap_gallery"))
        waitForText("流光紫")
        click("流光紫")
        waitForText("展开3条回复")
        assertTrue(compose.onAllNodesWithText("第三条回复").fetchSemanticsNodes().isEmpty())
        scrollTo(hasText("展开3条回复")).performClick()
        waitForText("第三条回复")
        scrollTo(hasText("收起回复"))
        click("回复")
        compose.onNode(hasSetTextAction()).performTextInput("我也要")
        click("发送")
        waitUntil { wrap.comments.size == 5 }
        assertEquals(top, wrap.comments.last().int("parent_id"))
    }
}

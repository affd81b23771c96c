package com.dalrorel.ty.publish

import android.graphics.Bitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dalrorel.ty.stubs.server.str
import com.dalrorel.ty.testing.AppTest
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PublishTest : AppTest() {
    @Before
    fun media() {
        TestMediaStore.install()
        org.robolectric.shadows.ShadowLog.stream = System.out
    }

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Signed in, opens the publish tab's media library and picks the first [kind] ("图片" / "视频"). */
    private fun pickFromLibrary(kind: String) {
        signIn(2)
        launch()
        waitForText("创作")
        compose.onNodeWithText("创作").performClick()
        compose.onNodeWithText("相册").performClick()
        waitUntil { compose.onAllNodesWithContentDescription(kind).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(kind)[0].performClick()
        compose.onNodeWithText("下一步(1)").performClick()
    }

    private fun postWith(content: String) = synchronized(server.state) { server.state.posts.firstOrNull { it.str("content") == content } }

    // Job 1: the publish tab opens the entry sheet; the media library lists the device's media; a picked image opens
    // the image editor; leaving it asks first and closes the sheet.
    @Test
    fun pickFromTheMediaLibraryAndLeaveThroughTheExitDialog() {
        TestMediaStore.add(app, "sea.png", png(), video = false)
        pickFromLibrary("图片")
        waitForText("发布图文")
        compose.onNodeWithContentDescription("关闭").performClick()
        compose.onNodeWithText("退出发布？").assertExists()
        compose.onNodeWithText("退出").performClick()
        waitUntil { compose.onAllNodesWithText("发布图文").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("相册").assertDoesNotExist()
    }

    // Job 2: text with a topic picked from the hot topics; publishing uploads the image and releases the post.
    @Test
    fun publishAnImagePostWithATopic() {
        TestMediaStore.add(app, "sea.png", png(), video = false)
        pickFromLibrary("图片")
        compose.onNode(hasSetTextAction()).performTextInput("海边日落 #")
        waitForText("#自驾游")
        compose.onNodeWithText("#自驾游").performClick()
        compose.onNodeWithText("发布").performScrollTo().performClick()
        waitUntil { postWith("海边日落 #自驾游") != null }
        val post = postWith("海边日落 #自驾游")!!
        assertEquals(2L, post["uid"].asLong)
        assertTrue(post.str("imgsrc")!!.endsWith(".png"))
        synchronized(server.state) {
            assertTrue(server.state.files.keys.any { post.str("imgsrc")!!.endsWith(it) })
        }
    }
}

/*
 * Base class of the message tests. It signs in, waits for the chat socket, starts the app on the
 * chat tab, and offers helpers for clicks, typing and steps of the Compose clock. Before each test
 * it clears app statics that outlive a test. postAs sends form requests to the server's API with a
 * fresh session, so a test can act as a second user. messages gives the server's messages part,
 * created on first use.
 */
package com.dalrorel.ty.message

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalrorel.ty.data.ChatWebSocketManager
import com.dalrorel.ty.stubs.server.MessageState
import com.dalrorel.ty.testing.AppTest
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Before
import com.dalrorel.ty.ui.message.MessageQuickSearchStateStore
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.ChatHistoryCacheManager
import kotlinx.coroutines.Job
import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** What the message tests share: the MESSAGE tab, the server's message tables, and requests made as another user. */
abstract class MessageTestSupport : AppTest() {
    /**
     * Each read fetches or creates the messages part under the lock; the returned object is shared
     * with the server, so changes made later show in it.
     */
    val messages: MessageState get() = synchronized(server.state) { server.state.part("messages") { MessageState(it) } }

    /**
     * Statics of the app that an earlier test leaves set: a notice still shown (its timer runs on the paused looper),
     * the saved search, and the chat history cache (its message ids came from an earlier server) with its pending writes.
     */
    @Before
    fun resetMessageStatics() {
        NotificationManager.hideNotification()
        MessageQuickSearchStateStore.state = null
        // Every field of ChatHistoryCacheManager whose type is a Map is read by reflection from
        // the object itself.
        ChatHistoryCacheManager::class.java.declaredFields.filter { Map::class.java.isAssignableFrom(it.type) }.forEach { field ->
            field.isAccessible = true
            val map = field.get(ChatHistoryCacheManager) as MutableMap<*, *>
            // Values that are coroutine Jobs are cancelled before the map is cleared, so a write
            // still pending from an earlier test does not run later.
            map.values.forEach { (it as? Job)?.cancel() }
            map.clear()
        }
    }

    /** Signs in as [uid], starts the app and opens the MESSAGE tab; returns once the chat socket of [uid] is authenticated. */
    fun openMessagesAs(uid: Long) {
        signIn(uid)
        // The sign-in opens the socket on OkHttp's threads. Its handshake is awaited before the app starts: the socket is
        // closed for good when it has not opened within 10 s, and on a busy machine the start and the Compose loop of
        // the test take the CPU that the handshake needs.
        val end = System.currentTimeMillis() + 20_000
        while (!socketAuthenticated(uid)) {
            check(System.currentTimeMillis() < end) { "chat socket of $uid not authenticated: ${ChatWebSocketManager.connectionStatus.value}" }
            Thread.sleep(20)
        }
        launch()
        click("聊天")
        // The socket is checked again after the start and the tab switch.
        waitUntil { socketAuthenticated(uid) }
    }

    /** A "ping" reaches only an authenticated socket; the client answers "pong". */
    private fun socketAuthenticated(uid: Long) = server.state.sockets.push(uid, "ping", JsonObject()) > 0

    fun click(text: String) {
        waitForText(text)
        // The first match is tapped, and idle lets the work the tap starts run before the next
        // step.
        compose.onAllNodesWithText(text)[0].performClick()
        idle()
    }

    fun type(text: String, fieldIndex: Int = 0) {
        // At least fieldIndex + 1 text fields must exist before the field is picked by index.
        waitUntil { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > fieldIndex }
        compose.onAllNodes(hasSetTextAction())[fieldIndex].performTextInput(text)
        idle()
    }

    /** A form POST to the backend stand-in as user [uid], as that user's app would send it; answers the envelope. */
    fun postAs(uid: Long, path: String, vararg fields: Pair<String, String>): JsonObject {
        // A new session is made for every call, so it does not depend on the app's own sign-in.
        val token = synchronized(server.state) { server.state.newSession(uid) }
        val body = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
        val request = Request.Builder().url(server.apiUrl + path).header("Authorization", "Bearer $token").post(body).build()
        // Every call uses a new OkHttpClient and runs on the test thread; the response is closed
        // by use, and a missing body throws.
        return OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /** Moves the Compose clock on frame by frame, while a focused field's cursor keeps Compose from idling. */
    fun stepFrames(frames: Int = 60) = repeat(frames) {
        // One frame is advanced, then the main looper's queued tasks are run.
        compose.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The check fails when no node, or more than one node, has the text.
     */
    fun assertShown(text: String) = compose.onNodeWithText(text).assertExists()
}

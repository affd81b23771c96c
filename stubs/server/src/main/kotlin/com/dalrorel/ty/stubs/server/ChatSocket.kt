// Stand-in for the app's backend: the chat WebSocket. Frames are {"event":..,"content":{..}}: on open the server
// sends "connect", the client answers "auth" with its session token (content.content is that JSON as a string),
// then routes push events ("talk", "event_notify_count" ...) to the user's open sockets with push().
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class ChatSockets(private val state: BackendState) {
    /** Open sockets and the user each has authenticated as (null until "auth"). */
    private val open = mutableMapOf<WebSocket, Long?>()

    fun listener(): WebSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(state) { open[webSocket] = null }
            webSocket.send(frame("connect", JsonObject()).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val root = JsonParser.parseString(text).asJsonObject
            when (root["event"]?.asString) {
                "auth" -> {
                    val inner = root.getAsJsonObject("content")?.get("content")?.asString
                    val token = inner?.let { JsonParser.parseString(it).asJsonObject["token"]?.asString }
                    val uid = synchronized(state) { state.sessions[token]?.also { open[webSocket] = it } }
                    if (uid == null) webSocket.close(4001, "unauthorized")
                }
                "pong" -> {}
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(state) { open.remove(webSocket) }
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(state) { open.remove(webSocket) }
        }
    }

    /** Sends {"event": event, "content": content} to every open socket of [uid]; answers how many got it. */
    fun push(uid: Long, event: String, content: JsonElement): Int = synchronized(state) {
        val targets = open.filterValues { it == uid }.keys
        targets.forEach { it.send(frame(event, content).toString()) }
        targets.size
    }

    private fun frame(event: String, content: JsonElement) = JsonObject().apply {
        addProperty("event", event)
        add("content", content)
    }
}

/*
 * Keeps one logged-in WebSocket to the chat server and turns its JSON events into typed flows.
 * connect opens the socket and arms a 10-second timeout, and the listener moves connectionStatus
 * through CONNECTED, DISCONNECTED or ERROR. A failure of the current socket schedules
 * ensureConnected 3 seconds later. Each frame goes through handleWebSocketMessage, which answers
 * connect and ping on the same socket and hands chat, count, revoke and delete events to handlers
 * that emit on the matching shared flow. connect, ensureConnected and disconnect are synchronized
 * on the object, and listener callbacks compare their socket with the field before clearing it.
 */
package com.dalrorel.ty.data

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dalrorel.ty.data.api.AppConfig
import com.dalrorel.ty.data.api.NotifyCounts
import com.dalrorel.ty.data.api.PatPatMessageData
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * 聊天 WebSocket 客户端。
 *
 * - 收到 `connect` 事件后发送 `auth` 握手
 * - 收到 `ping` 后返回 `pong`
 * - 聊天消息、通知计数、撤回与删除事件分别通过 [incomingMessages]、[notifyCounts]、[revokeEvents]、[deleteEvents] 订阅
 */
object ChatWebSocketManager {

    private const val logTag = "ChatWS"

    /**
     * CONNECTING is set by connect, CONNECTED by onOpen and ERROR by onFailure. DISCONNECTED is
     * the initial value and is set by disconnect and onClosed.
     */
    enum class ConnectionStatus {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        ERROR
    }

    private val gson = Gson()
    /**
     * SupervisorJob keeps one failed timeout or reconnect coroutine from cancelling the others.
     * The IO dispatcher runs the delays and the synchronized calls they make.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = OkHttpClient.Builder().build()
    /**
     * The current socket, or null when none is open or opening. It is set only by connect and
     * cleared by disconnect or by the listener for that same socket.
     */
    private var socket: WebSocket? = null

    private val _connectionStatus = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    /**
     * extraBufferCapacity lets tryEmit succeed without suspending while up to 64 chat messages
     * wait for slow collectors. When the buffer is full, tryEmit returns false and that message is
     * lost. With no collector, values are dropped because there is no replay.
     */
    private val _incomingMessages = MutableSharedFlow<WsChatMessage>(extraBufferCapacity = 64)
    val incomingMessages: SharedFlow<WsChatMessage> = _incomingMessages.asSharedFlow()
    /**
     * The count, revoke and delete flows buffer 8 values each and follow the same tryEmit rules.
     */
    private val _notifyCounts = MutableSharedFlow<NotifyCounts>(extraBufferCapacity = 8)
    val notifyCounts: SharedFlow<NotifyCounts> = _notifyCounts.asSharedFlow()
    private val _revokeEvents = MutableSharedFlow<Long>(extraBufferCapacity = 8)
    val revokeEvents: SharedFlow<Long> = _revokeEvents.asSharedFlow()
    private val _deleteEvents = MutableSharedFlow<Long>(extraBufferCapacity = 8)
    val deleteEvents: SharedFlow<Long> = _deleteEvents.asSharedFlow()

    /**
     * Returns while a socket exists and the status is CONNECTING or CONNECTED. Otherwise it calls
     * connect, whose own login, socket and token guards decide whether to open one.
     */
    @Synchronized
    fun ensureConnected() {
        if (!UserSession.isLoggedIn()) return
        if (socket != null) {
            val current = _connectionStatus.value
            if (current != ConnectionStatus.DISCONNECTED && current != ConnectionStatus.ERROR) {
                return
            }
        }
        connect()
    }

    @Synchronized
    fun connect() {
        if (!UserSession.isLoggedIn()) return
        // Prevents a second socket while one is held or still opening.
        if (socket != null || _connectionStatus.value == ConnectionStatus.CONNECTING) return
        // A missing token ends the call and leaves the status unchanged.
        val token = UserSession.getToken() ?: return
        val url = AppConfig.wsUrl(token)
        Log.d(logTag, "connect")
        _connectionStatus.value = ConnectionStatus.CONNECTING
        val request = Request.Builder().url(url).build()
        // newWebSocket returns at once; the handshake runs on OkHttp's threads and reports through
        // socketListener.
        val opening = client.newWebSocket(request, socketListener)
        socket = opening
        // 10 秒内未连上则断开
        scope.launch {
            delay(10_000)
            // The status is checked again after the delay, so a socket that opened or failed
            // within 10 seconds is left alone; only one still CONNECTING is closed, and only if it is
            // still this connect's socket.
            if (socket === opening && _connectionStatus.value == ConnectionStatus.CONNECTING) {
                Log.w(logTag, "connect timeout")
                disconnect()
            }
        }
    }

    @Synchronized
    fun disconnect() {
        Log.d(logTag, "disconnect")
        // 1000 is the WebSocket normal-closure code. Clearing the field here means the later
        // onClosed for this socket fails its identity check and changes nothing.
        socket?.close(1000, "client_close")
        socket = null
        _connectionStatus.value = ConnectionStatus.DISCONNECTED
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Auth is not sent here; it waits for the server's connect event.
            _connectionStatus.value = ConnectionStatus.CONNECTED
            Log.d(logTag, "onOpen")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            handleWebSocketMessage(webSocket, text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Binary frames are decoded as UTF-8 and take the same path as text.
            handleWebSocketMessage(webSocket, bytes.utf8())
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.e(logTag, "onFailure ${t.message}")
            // A socket already replaced (disconnect, then a new connect) must not clear the new one.
            if (webSocket !== socket) return
            socket = null
            _connectionStatus.value = ConnectionStatus.ERROR
            // Only a failure of the current socket leads to a retry; onClosed never schedules one.
            scheduleReconnect()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(logTag, "onClosed code=$code reason=$reason")
            if (webSocket !== socket) return
            socket = null
            _connectionStatus.value = ConnectionStatus.DISCONNECTED
        }
    }

    /**
     * Retries after 3 seconds via ensureConnected, whose guards skip the attempt if a connection
     * was made meanwhile or the user has logged out.
     */
    private fun scheduleReconnect() {
        if (!UserSession.isLoggedIn()) return
        scope.launch {
            delay(3_000)
            ensureConnected()
        }
    }

    /**
     * The frame must parse as a JSON object with a readable event field, or it is dropped. Unknown
     * events are ignored. A missing or non-object content becomes an empty object, so handlers
     * only ever see missing fields.
     */
    private fun handleWebSocketMessage(webSocket: WebSocket, text: String) {
        val root: JsonObject = try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: Exception) {
            Log.w(logTag, "parse failed: ${e.message}")
            return
        }
        val event = root.stringValue("event") ?: return
        val content = root.getObject("content") ?: JsonObject()
        when (event) {
            // Answered on the socket the event came on: a fast server's "connect" can arrive before connect()
            // has stored the new socket.
            "connect" -> sendAuthMessage(webSocket)
            "ping" -> sendPongMessage(webSocket)
            "talk", "message", "event_talk" -> handleChatMessage(event, content)
            "event_notify_count" -> handleNotifyCounts(content)
            "event_talk_revoke" -> handleRevokeEvent(content)
            "event_talk_delete" -> handleDeleteEvent(content)
            else -> {}
        }
    }

    /**
     * Each field is read from content.data first and then from content itself, so both shapes
     * work. id and content are required, and the message is dropped without either. Example: with
     * no data and content {id: 5, content: "hi"}, recordId is 5, msgType defaults to 1, and postId
     * and prdId default to 0.
     */
    private fun handleChatMessage(event: String, content: JsonObject) {
        val data = content.getObject("data")
        val recordId = data?.longOrNull("id") ?: content.longOrNull("id") ?: return
        val messageContent = data?.stringValue("content") ?: content.stringValue("content") ?: return
        val msgType = data?.intOrNull("msg_type") ?: content.intOrNull("msg_type") ?: 1
        val talkId = data?.longOrNull("talk_id") ?: content.longOrNull("talk_id")
        val mediaSrc = data?.stringValue("media_src") ?: content.stringValue("media_src")
        val postId = data?.longOrNull("post_id") ?: content.longOrNull("post_id") ?: 0L
        val prdId = data?.longOrNull("prd_id") ?: content.longOrNull("prd_id") ?: 0L
        val talkType = data?.intOrNull("talk_type") ?: content.intOrNull("talk_type")
        // The sender key differs by level: user_id inside data, sender_id on content.
        val senderId = data?.longOrNull("user_id") ?: content.longOrNull("sender_id")
        val toUname = data?.stringValue("to_uname")
        val toAvatar = data?.stringValue("to_avatar")
        // Without atime, the current time in seconds is used; for example, 5_500 ms becomes 5.
        val atime = data?.longOrNull("atime") ?: (System.currentTimeMillis() / 1000)
        // Only the value 1 marks the message revoked. A boolean true also counts, because
        // intOrNull maps it to 1.
        val isRevoked = (data?.intOrNull("is_revoke") ?: content.intOrNull("is_revoke") ?: 0) == 1
        // A malformed patpat value yields null instead of dropping the whole message.
        val patPatData = data?.get("patpat")?.let { safeParsePatPat(it) }
        val myId = UserSession.getCurrentUserId()
        // The message is outgoing only when both ids are known and equal.
        val isMine = senderId != null && myId != null && senderId == myId
        Log.d(logTag, "chat event=$event talkId=$talkId talkType=$talkType msgId=$recordId outgoing=$isMine")
        _incomingMessages.tryEmit(
            WsChatMessage(
                id = recordId,
                talkId = talkId,
                talkType = talkType,
                msgType = msgType,
                content = messageContent,
                mediaSrc = mediaSrc,
                postId = postId,
                prdId = prdId,
                senderId = senderId,
                senderName = toUname,
                senderAvatar = toAvatar,
                atime = atime,
                isOutgoing = isMine,
                isRevoked = isRevoked,
                patpat = patPatData
            )
        )
    }

    /**
     * Needs a notify_counts object; each missing or unreadable count becomes 0.
     */
    private fun handleNotifyCounts(content: JsonObject) {
        val counts = content.getObject("notify_counts") ?: return
        val mapped = NotifyCounts(
            follows = counts.intOrNull("follows") ?: 0,
            likes = counts.intOrNull("likes") ?: 0,
            aites = counts.intOrNull("aites") ?: 0,
            comments = counts.intOrNull("comments") ?: 0,
            tripRequests = counts.intOrNull("trip_requests") ?: 0,
            counts = counts.intOrNull("counts") ?: 0
        )
        _notifyCounts.tryEmit(mapped)
    }

    private fun handleRevokeEvent(content: JsonObject) {
        // record_id is used before id, and with neither present the event is ignored.
        val recordId = content.longOrNull("record_id") ?: content.longOrNull("id") ?: return
        _revokeEvents.tryEmit(recordId)
    }

    private fun handleDeleteEvent(content: JsonObject) {
        val recordId = content.longOrNull("record_id") ?: content.longOrNull("id") ?: return
        // Uses the same id rule as revokes but emits on deleteEvents.
        _deleteEvents.tryEmit(recordId)
    }

    /**
     * The token is wrapped twice: the inner object is serialized to a string and stored under
     * content.content inside the auth envelope. Without a token nothing is sent.
     */
    private fun sendAuthMessage(webSocket: WebSocket) {
        val token = UserSession.getToken() ?: return
        val authPayload = JsonObject().apply {
            addProperty("token", token)
            addProperty("type", "auth")
        }
        val content = JsonObject().apply {
            addProperty("content", authPayload.toString())
        }
        val envelope = JsonObject().apply {
            addProperty("event", "auth")
            add("content", content)
        }
        sendJson(webSocket, envelope)
    }

    private fun sendPongMessage(webSocket: WebSocket) {
        // Pong carries an empty content object.
        val envelope = JsonObject().apply {
            addProperty("event", "pong")
            add("content", JsonObject())
        }
        sendJson(webSocket, envelope)
    }

    private fun sendJson(webSocket: WebSocket, obj: JsonObject) {
        // Sending on a socket that has closed does nothing, so the reply is dropped with it.
        webSocket.send(obj.toString())
    }

    /**
     * Any Gson failure turns into null.
     */
    private fun safeParsePatPat(element: JsonElement): PatPatMessageData? {
        return try {
            gson.fromJson(element, PatPatMessageData::class.java)
        } catch (_: Exception) {
            null
        }
    }

    private fun JsonObject.getObject(key: String): JsonObject? {
        val value = this.get(key)
        // Returns null for missing, JSON null and non-object values.
        return if (value != null && !value.isJsonNull && value.isJsonObject) value.asJsonObject else null
    }

    /**
     * Uses the first key holding a primitive. Strings are returned as is, numbers as their text
     * and booleans as 1 or 0. Example: 7 gives "7" and true gives "1". Objects and arrays move on
     * to the next key.
     */
    private fun JsonObject.stringValue(vararg keys: String): String? {
        for (key in keys) {
            val value = this.get(key)
            if (value != null && !value.isJsonNull && value.isJsonPrimitive) {
                val primitive = value.asJsonPrimitive
                if (primitive.isString) return primitive.asString
                if (primitive.isNumber) return primitive.asNumber.toString()
                if (primitive.isBoolean) return if (primitive.asBoolean) "1" else "0"
                return null
            }
        }
        return null
    }

    /**
     * Returns the first value parseLong can read. Unlike intOrNull, an unreadable value moves on
     * to the next key.
     */
    private fun JsonObject.longOrNull(vararg keys: String): Long? {
        for (key in keys) {
            parseLong(this.get(key))?.let { return it }
        }
        return null
    }

    /**
     * Skips keys that are missing, null or non-primitive, but stops at the first usable primitive.
     * Numbers truncate (4.9 gives 4) and booleans give 1 or 0. A string must be a whole integer,
     * so "4.5" returns null without trying later keys.
     */
    private fun JsonObject.intOrNull(vararg keys: String): Int? {
        for (key in keys) {
            val value = this.get(key)
            if (value == null || value.isJsonNull) continue
            if (!value.isJsonPrimitive) continue
            val primitive = value.asJsonPrimitive
            when {
                primitive.isNumber -> return primitive.asNumber.toInt()
                primitive.isBoolean -> return if (primitive.asBoolean) 1 else 0
                primitive.isString -> return primitive.asString.toIntOrNull()
            }
        }
        return null
    }

    // 支持数字、布尔值、数字字符串以及日期字符串（转为秒级时间戳）
    private fun parseLong(element: JsonElement?): Long? {
        if (element == null || element.isJsonNull) return null
        if (!element.isJsonPrimitive) return null
        val primitive = element.asJsonPrimitive
        return when {
            // Numbers truncate toward zero, so 12.7 gives 12.
            primitive.isNumber -> primitive.asNumber.toLong()
            primitive.isBoolean -> if (primitive.asBoolean) 1L else 0L
            primitive.isString -> {
                // Trimmed digits parse directly, so " 12 " gives 12. Otherwise the two date
                // patterns are tried in order, seconds first, and a match yields epoch seconds in
                // the device's default time zone.
                val raw = primitive.asString.trim()
                raw.toLongOrNull()
                    ?: listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")
                        .firstNotNullOfOrNull { pattern ->
                            try {
                                // A new formatter is made for each try, and a parse failure
                                // becomes null so the next pattern runs. A string matching neither
                                // pattern gives null.
                                SimpleDateFormat(pattern, Locale.getDefault()).parse(raw)?.time?.div(1000)
                            } catch (_: Exception) {
                                null
                            }
                        }
            }
            else -> null
        }
    }
}

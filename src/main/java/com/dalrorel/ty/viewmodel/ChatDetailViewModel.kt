/*
 * Backs one chat screen, either a private chat or a group chat chosen from the conversation item,
 * and exposes its message list and loading, error, paging, block and scroll state as StateFlows.
 * Messages reach the list from the history cache, from paged server history or the context around
 * one message, and from three WebSocket streams of new messages, revokes and deletes. A send first
 * appends an optimistic entry whose id starts with "local_", and that entry is later renamed to
 * the server id, replaced by the matching echo, or dropped when a confirmed copy is found. Most
 * changes to the list are written back through saveCache, and revokes are recorded in
 * RevokedMessageStore by id, fingerprints and media so that applyLocalRevoked can mark them again
 * after a reload. The socket collectors start at construction, and loadInitial is expected before
 * loadMore.
 */
package com.dalrorel.ty.viewmodel

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonElement
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.ChatReadEvent
import com.dalrorel.ty.data.ChatReadEventBus
import com.dalrorel.ty.data.ChatWebSocketManager
import com.dalrorel.ty.data.RevokedMessageStore
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.WsChatMessage
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.ChatHistoryMessage
import com.dalrorel.ty.data.api.MarkMessageReadRequest
import com.dalrorel.ty.data.api.TeamChatMessage
import com.dalrorel.ty.data.api.UnifiedMessageItem
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The item fixes the conversation for the ViewModel's whole life, and every id below is read from
 * it once.
 */
class ChatDetailViewModel(
    private val item: UnifiedMessageItem
) : ViewModel() {
    /**
     * Taken from the application object, so every ViewModel instance shares the same client.
     */
    internal val apiService: ApiService = DalrorelApplication.apiService
    /**
     * Used as the tag for every Log.d call in this class, not only for revoke logging.
     */
    internal val logTag = "ChatRevoke"

    /**
     * Holds server ids as decimal strings next to temporary "local_" ids, and most writers re-sort
     * by timeSeconds before publishing.
     */
    internal val _messages = MutableStateFlow<List<ChatMessageUi>>(emptyList())
    val messages: StateFlow<List<ChatMessageUi>> = _messages.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Starts true so that loadMore is allowed before the first page has told how much history
     * exists.
     */
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _isBlocked = MutableStateFlow(false)
    val isBlocked: StateFlow<Boolean> = _isBlocked.asStateFlow()

    /**
     * The last page that loaded without error; a failed request leaves it unchanged.
     */
    private var currentPage = 1
    private val pageSize = 20
    /**
     * Both conditions must hold, so an item typed "group_chat" that has no teamId is handled on
     * the private-chat paths.
     */
    internal val isGroupChat = item.itemType == "group_chat" && item.teamId != null
    internal val sessionId = item.sessionId
    internal val receiverId = item.toUid
    internal val teamId = item.teamId
    /**
     * Set only when the cache returned entries, so an empty cache is read again on every
     * loadInitial.
     */
    private var isCacheLoaded = false

    /**
     * Kotlin runs initializers in declaration order, so this block runs before the properties
     * declared below it have their values.
     */
    init {
        observeWebSocket()
    }

    private val _scrollToMessageId = MutableStateFlow<Long?>(null)
    val scrollToMessageId: StateFlow<Long?> = _scrollToMessageId.asStateFlow()

    /**
     * StateFlow drops a value equal to the current one, so asking for the same id twice has no
     * effect unless clearScrollRequest runs in between.
     */
    fun requestScrollToMessage(messageId: Long) {
        _scrollToMessageId.value = messageId
    }

    /**
     * If the id is already in the list it only requests a scroll; otherwise it fetches the
     * surrounding messages, merges them by id, applies local revokes, collapses echoes and sorts
     * by time before scrolling. A scroll is requested even when the fetch fails, so the UI still
     * tries to move to the message.
     */
    fun openMessageContext(messageId: Long, onError: (String) -> Unit = {}) {
        val messageIdText = messageId.toString()
        // List ids are strings, so the numeric id is turned into text before the comparison.
        if (_messages.value.any { it.id == messageIdText }) {
            requestScrollToMessage(messageId)
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val contextMessages = if (isGroupChat) {
                    loadGroupMessageContext(messageId)
                } else {
                    loadPrivateMessageContext(messageId)
                }
                // An empty context result leaves the list and the cache untouched.
                if (contextMessages.isNotEmpty()) {
                    val merged = applyLocalRevoked(
                        mergeMessages(_messages.value, contextMessages)
                    )
                    _messages.value = collapseLocalEchoDuplicates(merged).sortedBy { it.timeSeconds }
                    saveCache()
                }
                requestScrollToMessage(messageId)
            } catch (e: Exception) {
                onError(e.message ?: "定位消息失败")
                requestScrollToMessage(messageId)
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun clearScrollRequest() {
        _scrollToMessageId.value = null
    }

    /**
     * Private chats only. A status of 1 means blocked; a null status counts as 0. An unsuccessful
     * response leaves the flag as it was, while an exception resets it to false.
     */
    fun loadBlockStatus() {
        if (isGroupChat) return
        val targetUserId = receiverId ?: return
        viewModelScope.launch {
            try {
                val response = apiService.checkBlockStatus(targetUserId)
                if (response.isSuccess && response.data != null) {
                    val status = response.data.isblock ?: 0
                    _isBlocked.value = status == 1
                }
            } catch (_: Exception) {
                _isBlocked.value = false
            }
        }
    }

    /**
     * Shows the cache at once when it has not been shown yet, then requests page 1 from the
     * server; the server page is merged into whatever the cache supplied.
     */
    fun loadInitial() {
        currentPage = 1
        _errorMessage.value = null
        if (!isCacheLoaded) {
            loadFromCache()
        }
        loadPage(reset = true)
    }

    fun loadMore() {
        // isLoading is also set during openMessageContext, so older pages cannot be requested
        // while a context fetch runs.
        if (_isLoading.value || !_hasMore.value) return
        loadPage(reset = false)
    }

    /**
     * The cached list goes through echo collapsing, which also sorts it by time, and then through
     * the revoke marks recorded in RevokedMessageStore.
     */
    private fun loadFromCache() {
        val cached = if (isGroupChat) {
            teamId?.let { ChatHistoryCacheManager.loadGroupCache(it) }
        } else {
            sessionId?.let { ChatHistoryCacheManager.loadPrivateCache(it) }
        }
        if (!cached.isNullOrEmpty()) {
            _messages.value = applyLocalRevoked(collapseLocalEchoDuplicates(cached))
            // With a cached list on screen, older pages are assumed to exist until a server page
            // says otherwise.
            _hasMore.value = true
            isCacheLoaded = true
        }
    }

    /**
     * Runs in viewModelScope; with reset it requests page 1 and merges it into the current list,
     * otherwise it requests the page after currentPage.
     */
    private fun loadPage(reset: Boolean) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val page = if (reset) 1 else currentPage + 1
                val pageMessages = if (isGroupChat) {
                    loadGroupMessages(page)
                } else {
                    loadPrivateMessages(page)
                }
                Log.d(
                    logTag,
                    "loadPage reset=$reset page=$page incoming=${pageMessages.size} group=$isGroupChat sessionId=$sessionId teamId=$teamId"
                )
                // With reset and an empty list the page is used as it stands; in every other case
                // entries are merged by id, so the server copy replaces a cached one with the same
                // id.
                val merged = if (reset) {
                    if (_messages.value.isNotEmpty()) {
                        mergeMessages(_messages.value, pageMessages)
                    } else {
                        pageMessages
                    }
                } else {
                    // Older pages are merged by ID as well, so an entry that repeats across pages
                    // is kept once.
                    mergeMessages(_messages.value, pageMessages)
                }
                // Revoke marks go first, then echo collapsing, and the final sort by time gives
                // the order the UI shows.
                val sorted = applyLocalRevoked(merged)
                _messages.value = collapseLocalEchoDuplicates(sorted).sortedBy { it.timeSeconds }
                saveCache()
                currentPage = page
                // The count of entries the server returned decides paging, not the number of new
                // entries: with pageSize 20, a page of 20 keeps loadMore enabled and a page of 13
                // ends it.
                _hasMore.value = pageMessages.size >= pageSize
            } catch (e: Exception) {
                if (reset && _messages.value.isEmpty()) {
                    _messages.value = emptyList()
                }
                // A failure turns paging off, so loadMore stays blocked until a later successful
                // load sets hasMore again.
                _hasMore.value = false
                _errorMessage.value = e.message ?: "加载失败"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Without a sessionId or receiverId it returns an empty page, which loadPage treats as the end
     * of history; an unsuccessful response throws with the server's message, which loadPage shows
     * as the error.
     */
    private suspend fun loadPrivateMessages(page: Int): List<ChatMessageUi> {
        val currentSessionId = sessionId ?: return emptyList()
        val currentReceiverId = receiverId ?: return emptyList()
        val response = apiService.getChatHistoryList(
            sessionId = currentSessionId,
            receiverId = currentReceiverId,
            page = page,
            size = pageSize
        )
        if (!response.isSuccess || response.data == null) {
            throw IllegalStateException(response.message)
        }
        return response.data.map { mapPrivateMessage(it) }
    }

    /**
     * Group counterpart of loadPrivateMessages: without a teamId it returns an empty page, and an
     * unsuccessful response throws.
     */
    private suspend fun loadGroupMessages(page: Int): List<ChatMessageUi> {
        val currentTeamId = teamId ?: return emptyList()
        val response = apiService.getTeamChatHistory(
            teamId = currentTeamId,
            page = page,
            size = pageSize
        )
        Log.d(
            logTag,
            "loadGroupMessages page=$page teamId=$currentTeamId success=${response.isSuccess} msg=${response.message} count=${response.data?.size ?: 0}"
        )
        if (!response.isSuccess || response.data == null) {
            throw IllegalStateException(response.message)
        }
        return response.data.map { mapGroupMessage(it) }
    }

    /**
     * Checks two levels of success: the response envelope and the success flag inside its data,
     * each failure throwing with its own message.
     */
    private suspend fun loadPrivateMessageContext(messageId: Long): List<ChatMessageUi> {
        val currentSessionId = sessionId ?: return emptyList()
        val response = apiService.getPrivateMessageContext(
            sessionId = currentSessionId,
            messageId = messageId
        )
        if (!response.isSuccess || response.data == null) {
            throw IllegalStateException(response.message)
        }
        if (!response.data.success) {
            throw IllegalStateException(response.data.message ?: "加载消息上下文失败")
        }
        // hasBefore can only turn paging on, never off, so a context fetch never hides pages that
        // were already known to exist.
        _hasMore.value = _hasMore.value || response.data.hasBefore
        return response.data.messages.map { mapPrivateMessage(it) }
    }

    /**
     * Group counterpart of loadPrivateMessageContext, with the same two success checks.
     */
    private suspend fun loadGroupMessageContext(messageId: Long): List<ChatMessageUi> {
        val currentTeamId = teamId ?: return emptyList()
        val response = apiService.getGroupMessageContext(
            teamId = currentTeamId,
            messageId = messageId
        )
        if (!response.isSuccess || response.data == null) {
            throw IllegalStateException(response.message)
        }
        if (!response.data.success) {
            throw IllegalStateException(response.data.message ?: "加载群消息上下文失败")
        }
        _hasMore.value = _hasMore.value || response.data.hasBefore
        return response.data.messages.map { mapGroupMessage(it) }
    }

    /**
     * The three collectors run in viewModelScope and stop when the ViewModel is cleared; each
     * stream is handled on its own, with no ordering between them.
     */
    private fun observeWebSocket() {
        ChatWebSocketManager.ensureConnected()
        viewModelScope.launch {
            ChatWebSocketManager.incomingMessages.collect { wsMessage ->
                handleIncomingWsMessage(wsMessage)
            }
        }
        viewModelScope.launch {
            ChatWebSocketManager.revokeEvents.collect { messageId ->
                handleRevokeEvent(messageId)
            }
        }
        viewModelScope.launch {
            ChatWebSocketManager.deleteEvents.collect { messageId ->
                handleDeleteEvent(messageId)
            }
        }
    }

    /**
     * Filters the event to this conversation first. A message from the current user that matches
     * an optimistic local entry replaces that entry; other outgoing messages go to
     * handleOutgoingWsMessage; an incoming message is appended unless its id is already present.
     */
    internal fun handleIncomingWsMessage(message: WsChatMessage) {
        if (!shouldHandleWsMessage(message)) {
            return
        }
        val currentUserId = UserSession.currentUserId
        // A payload with no sender id still counts as the user's own when its whole content is an
        // emoji token such as "[jj:smile_1]".
        val isSelfMessage = currentUserId != null && (
            message.senderId == currentUserId ||
                (message.senderId == null && isTyEmojiMessagePayload(decodeMessage(message.content)))
            )
        if (isSelfMessage) {
            val localIndex = findLocalMessageIndex(message)
            if (localIndex >= 0) {
                val currentLocal = _messages.value[localIndex]
                val mappedIncoming = mapWsMessage(message)
                // The echo's media wins when present; otherwise the local URI stays, so the
                // picture does not vanish while the server copy has no link.
                val mergedMedia = message.mediaSrc ?: currentLocal.mediaSrc
                val mergedContent = if (message.isRevoked) {
                    revokedContent(true)
                } else {
                    decodeMessage(message.content)
                }
                // Direction is forced to outgoing, and the sender fields already on the local
                // entry take precedence over those mapped from the echo.
                val merged = mappedIncoming.copy(
                    content = mergedContent,
                    isOutgoing = true,
                    mediaSrc = mergedMedia,
                    senderId = currentLocal.senderId ?: currentUserId,
                    senderName = currentLocal.senderName ?: mappedIncoming.senderName,
                    senderAvatar = currentLocal.senderAvatar ?: mappedIncoming.senderAvatar,
                    isRevoked = message.isRevoked
                )
                val updated = _messages.value.toMutableList().also { it[localIndex] = merged }
                _messages.value = updated.sortedBy { it.timeSeconds }
                saveCache()
                return
            }
        }
        // Reached by the user's own messages that match no local entry, and by any payload flagged
        // outgoing.
        if (message.isOutgoing) {
            handleOutgoingWsMessage(message)
            return
        }
        // An incoming message whose id is already listed is ignored, so a repeated delivery adds
        // nothing.
        if (_messages.value.any { it.id == message.id.toString() }) {
            return
        }
        val mapped = mapWsMessage(message)
        _messages.value = (_messages.value + mapped).sortedBy { it.timeSeconds }
        saveCache()
    }

    /**
     * An id already in the list is ignored. A matching local entry is replaced with the mapped
     * echo, taking the echo's sender fields as they are. Without a match, only msgType 13 is
     * appended and other outgoing echoes are dropped.
     */
    private fun handleOutgoingWsMessage(message: WsChatMessage) {
        if (_messages.value.any { it.id == message.id.toString() }) {
            return
        }
        val localIndex = findLocalMessageIndex(message)
        if (localIndex >= 0) {
            val currentLocal = _messages.value[localIndex]
            val mapped = mapWsMessage(message)
            val mergedMedia = message.mediaSrc ?: currentLocal.mediaSrc
            val merged = mapped.copy(
                content = if (message.isRevoked) revokedContent(true) else decodeMessage(message.content),
                mediaSrc = mergedMedia,
                isRevoked = message.isRevoked
            )
            val updated = _messages.value.toMutableList().also { it[localIndex] = merged }
            _messages.value = updated.sortedBy { it.timeSeconds }
            saveCache()
            return
        }
        if (message.msgType == 13) {
            val mapped = mapWsMessage(message)
            _messages.value = (_messages.value + mapped).sortedBy { it.timeSeconds }
            saveCache()
        }
    }

    /**
     * The id is recorded in RevokedMessageStore even when the message is not loaded, so a later
     * history load marks it. When the message is listed, its fingerprints and media are recorded
     * too and its text becomes the revoke notice; time is unchanged, so no re-sort is needed.
     */
    internal fun handleRevokeEvent(messageId: Long) {
        val scopeId = if (isGroupChat) teamId else sessionId
        if (scopeId != null) {
            RevokedMessageStore.markRevoked(isGroup = isGroupChat, scopeId = scopeId, messageId = messageId)
        }
        val index = _messages.value.indexOfFirst { it.id == messageId.toString() }
        if (index >= 0) {
            val current = _messages.value[index]
            if (scopeId != null) {
                val fingerprint = buildRevokeFingerprint(current)
                val weakFingerprint = buildWeakFingerprint(current)
                RevokedMessageStore.markFingerprint(isGroup = isGroupChat, scopeId = scopeId, fingerprint = fingerprint)
                RevokedMessageStore.markWeakFingerprint(isGroup = isGroupChat, scopeId = scopeId, fingerprint = weakFingerprint)
                RevokedMessageStore.markMedia(isGroup = isGroupChat, scopeId = scopeId, mediaSrc = normalizeMediaSrc(current.mediaSrc))
            }
            val updated = _messages.value.toMutableList().also {
                it[index] = current.copy(
                    content = revokedContent(current.isOutgoing),
                    isRevoked = true
                )
            }
            _messages.value = updated
            saveCache()
        }
    }

    /**
     * Removes every entry with that id and saves only when something was removed.
     */
    internal fun handleDeleteEvent(messageId: Long) {
        val list = _messages.value.toMutableList()
        val removed = list.removeAll { it.id == messageId.toString() }
        if (removed) {
            _messages.value = list
            saveCache()
        }
    }

    /**
     * Group: the payload's talkId must equal teamId, and a talkType, when present, must be 2.
     * Private: a talkId, when present, must equal sessionId; without one the sender must be the
     * conversation partner or the current user, so a message from a third user with no talkId is
     * rejected.
     */
    private fun shouldHandleWsMessage(message: WsChatMessage): Boolean {
        if (isGroupChat) {
            val currentTeamId = teamId ?: return false
            val incomingTeamId = message.talkId ?: return false
            if (message.talkType != null && message.talkType != 2) {
                return false
            }
            return incomingTeamId == currentTeamId
        }
        val currentSessionId = sessionId ?: return false
        if (message.talkId != null) {
            return message.talkId == currentSessionId
        }
        val senderId = message.senderId ?: return false
        if (receiverId != senderId) {
            val currentUserId = UserSession.currentUserId
            if (currentUserId == null || senderId != currentUserId) {
                return false
            }
        }
        return true
    }

    // 查找与服务端回显对应的本地临时消息（同类型、同内容、时间相差 10 秒内）
    private fun findLocalMessageIndex(message: WsChatMessage): Int {
        // atime may come in milliseconds or seconds and is brought to seconds before the 10-second
        // comparison.
        val timeSeconds = normalizeTimeSeconds(message.atime)
        val contentText = decodeMessage(message.content)
        // The first match in list order is taken, and since the list is sorted by time that is the
        // oldest matching local entry.
        return _messages.value.indexOfFirst { existing ->
            existing.isOutgoing &&
                existing.id.startsWith("local_") &&
                existing.msgType == message.msgType &&
                decodeMessage(existing.content) == contentText &&
                abs(existing.timeSeconds - timeSeconds) <= 10L
        }
    }

    /**
     * Group chats take sender name and avatar from the payload. Private chats use the user's own
     * profile for outgoing messages and the conversation item for incoming ones, and the same
     * choice serves as the fallback when a group payload has none.
     */
    private fun mapWsMessage(message: WsChatMessage): ChatMessageUi {
        val userInfo = UserSession.userInfo
        val senderName = if (isGroupChat) {
            message.senderName
        } else {
            if (message.isOutgoing) userInfo?.username else item.name
        } ?: if (message.isOutgoing) userInfo?.username else item.name
        val senderAvatar = if (isGroupChat) {
            message.senderAvatar
        } else {
            if (message.isOutgoing) userInfo?.avatar else item.avatar
        } ?: if (message.isOutgoing) userInfo?.avatar else item.avatar
        val isRevoked = message.isRevoked
        return ChatMessageUi(
            id = message.id.toString(),
            content = if (isRevoked) {
                revokedContent(message.isOutgoing)
            } else {
                decodeMessage(message.content)
            },
            msgType = message.msgType,
            isOutgoing = message.isOutgoing,
            timeSeconds = normalizeTimeSeconds(message.atime),
            mediaSrc = message.mediaSrc,
            postId = message.postId,
            prdId = message.prdId,
            senderId = message.senderId,
            senderName = senderName,
            senderAvatar = senderAvatar,
            isRevoked = isRevoked,
            patpat = message.patpat
        )
    }

    /**
     * Blank input is ignored. The trimmed text is shown at once as an optimistic msgType 1 entry,
     * then sent; on success the local id is renamed to the server id. On failure onError is called
     * and the optimistic entry is left in the list.
     */
    fun sendTextMessage(text: String, onError: (String) -> Unit) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        // The "local_" prefix is how every other method recognises an entry the server has not
        // confirmed.
        val tempId = "local_${System.currentTimeMillis()}"
        val optimistic = ChatMessageUi(
            id = tempId,
            content = trimmed,
            msgType = 1,
            isOutgoing = true,
            timeSeconds = System.currentTimeMillis() / 1000
        )
        _messages.value = (_messages.value + optimistic).sortedBy { it.timeSeconds }
        saveCache()
        Log.d(logTag, "sendText localId=$tempId group=$isGroupChat sessionId=$sessionId teamId=$teamId")
        viewModelScope.launch {
            try {
                if (isGroupChat) {
                    val groupId = teamId ?: return@launch
                    val response = apiService.sendTeamChatText(
                        teamId = groupId,
                        content = trimmed
                    )
                    if (!response.isSuccess) {
                        onError(response.message)
                        return@launch
                    }
                    // When no id can be read from the response, updateLocalMessageId does nothing
                    // and the entry keeps its local id until an echo replaces it or collapsing
                    // removes it.
                    val msgId = extractMessageId(response.data)
                    Log.d(logTag, "sendText group success localId=$tempId serverId=$msgId")
                    updateLocalMessageId(tempId, msgId)
                } else {
                    val currentSessionId = sessionId ?: return@launch
                    val currentReceiverId = receiverId ?: return@launch
                    val response = apiService.sendChatText(
                        receiverId = currentReceiverId,
                        content = trimmed,
                        sessionId = currentSessionId
                    )
                    if (!response.isSuccess) {
                        onError(response.message)
                        return@launch
                    }
                    val msgId = extractMessageId(response.data)
                    Log.d(logTag, "sendText private success localId=$tempId serverId=$msgId")
                    updateLocalMessageId(tempId, msgId)
                }
            } catch (e: Exception) {
                onError(e.message ?: "发送失败")
            }
        }
    }

    /**
     * Group chats only: sends any msgType with optional media and shows it optimistically, taking
     * sender name and avatar from the conversation item.
     */
    fun sendTeamCustomMessage(
        msgType: Int,
        content: String,
        mediaSrc: String? = null,
        onError: (String) -> Unit
    ) {
        if (!isGroupChat) return
        val trimmed = content.trim()
        if (trimmed.isEmpty()) return
        val tempId = "local_${System.currentTimeMillis()}"
        val optimistic = ChatMessageUi(
            id = tempId,
            content = trimmed,
            msgType = msgType,
            isOutgoing = true,
            timeSeconds = System.currentTimeMillis() / 1000,
            mediaSrc = mediaSrc,
            senderId = UserSession.currentUserId,
            senderName = item.name,
            senderAvatar = item.avatar
        )
        _messages.value = (_messages.value + optimistic).sortedBy { it.timeSeconds }
        saveCache()
        viewModelScope.launch {
            try {
                val groupId = teamId ?: return@launch
                val response = apiService.sendTeamChatText(
                    teamId = groupId,
                    msgType = msgType,
                    content = trimmed,
                    mediaSrc = mediaSrc
                )
                if (!response.isSuccess) {
                    onError(response.message)
                    return@launch
                }
                val msgId = extractMessageId(response.data)
                updateLocalMessageId(tempId, msgId)
            } catch (e: Exception) {
                onError(e.message ?: "发送失败")
            }
        }
    }

    /**
     * Private chats only; the call carries chastatus 1, and only a successful response sets
     * isBlocked to true before onSuccess runs.
     */
    fun blockUser(onError: (String) -> Unit, onSuccess: () -> Unit) {
        if (isGroupChat) return
        val targetUserId = receiverId ?: return
        viewModelScope.launch {
            try {
                val response = apiService.blockUser(targetUserId = targetUserId, chastatus = 1)
                if (response.isSuccess) {
                    _isBlocked.value = true
                    onSuccess()
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "拉黑失败")
            }
        }
    }

    /**
     * Same call as blockUser with chastatus 2; a successful response sets isBlocked to false.
     */
    fun unblockUser(onError: (String) -> Unit, onSuccess: () -> Unit) {
        if (isGroupChat) return
        val targetUserId = receiverId ?: return
        viewModelScope.launch {
            try {
                val response = apiService.blockUser(targetUserId = targetUserId, chastatus = 2)
                if (response.isSuccess) {
                    _isBlocked.value = false
                    onSuccess()
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "解除拉黑失败")
            }
        }
    }

    /**
     * Private chats only. After server success the list is emptied, paging is turned off and the
     * empty list is cached, so loadFromCache finds nothing to show on the next open.
     */
    fun clearChatHistory(onError: (String) -> Unit, onSuccess: () -> Unit) {
        if (isGroupChat) return
        val currentSessionId = sessionId ?: return
        val currentReceiverId = receiverId ?: return
        viewModelScope.launch {
            try {
                val response = apiService.clearChatHistory(
                    sessionId = currentSessionId,
                    receiverId = currentReceiverId
                )
                if (response.isSuccess) {
                    _messages.value = emptyList()
                    _hasMore.value = false
                    saveCache()
                    onSuccess()
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "清空失败")
            }
        }
    }

    /**
     * Needs only a teamId and does not check isGroupChat; on success the list and cache are
     * cleared as in clearChatHistory.
     */
    fun clearGroupChatHistory(onError: (String) -> Unit, onSuccess: () -> Unit) {
        val currentTeamId = teamId ?: return
        viewModelScope.launch {
            try {
                val response = apiService.clearTeamChatHistory(teamId = currentTeamId)
                if (response.isSuccess) {
                    _messages.value = emptyList()
                    _hasMore.value = false
                    saveCache()
                    onSuccess()
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "清空失败")
            }
        }
    }

    /**
     * Private chats only; all values are sent as strings, and session_id is added only when the
     * conversation has one.
     */
    fun reportChat(ctype: Int, content: String, onError: (String) -> Unit, onSuccess: () -> Unit) {
        if (isGroupChat) return
        val targetUserId = receiverId ?: return
        val params = mutableMapOf(
            "tuid" to targetUserId.toString(),
            "ctype" to ctype.toString(),
            "content" to content
        )
        sessionId?.let { params["session_id"] = it.toString() }
        viewModelScope.launch {
            try {
                val response = apiService.reportChat(params)
                if (response.isSuccess) {
                    onSuccess()
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "举报失败")
            }
        }
    }

    /**
     * Needs only a teamId; the reason and description are passed on unchanged.
     */
    fun reportGroup(reason: String, description: String, onError: (String) -> Unit, onSuccess: () -> Unit) {
        val currentTeamId = teamId ?: return
        viewModelScope.launch {
            try {
                val response = apiService.reportGroupChat(
                    teamId = currentTeamId,
                    reason = reason,
                    description = description
                )
                if (response.isSuccess) {
                    onSuccess()
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "举报失败")
            }
        }
    }

    /**
     * msgType is 3 for a video and 2 for anything else, with a text placeholder as content and the
     * local URI as mediaSrc. The upload is handed to sendMediaMessageSuspended together with the
     * local id.
     */
    fun sendMediaMessage(uri: Uri, mimeType: String?, onError: (String) -> Unit) {
        val isVideo = isVideoType(mimeType, uri)
        val msgType = if (isVideo) 3 else 2
        val placeholder = if (isVideo) "[视频]" else "[图片]"
        val tempId = "local_${System.currentTimeMillis()}"
        val optimistic = ChatMessageUi(
            id = tempId,
            content = placeholder,
            msgType = msgType,
            isOutgoing = true,
            timeSeconds = System.currentTimeMillis() / 1000,
            mediaSrc = uri.toString(),
            senderId = UserSession.currentUserId,
            senderName = item.name,
            senderAvatar = item.avatar
        )
        _messages.value = (_messages.value + optimistic).sortedBy { it.timeSeconds }
        saveCache()
        Log.d(logTag, "sendMedia localId=$tempId type=$msgType uri=$uri group=$isGroupChat sessionId=$sessionId teamId=$teamId")
        viewModelScope.launch {
            sendMediaMessageSuspended(
                uri = uri,
                msgType = msgType,
                localPlaceholderContent = placeholder,
                onError = onError,
                localId = tempId
            )
        }
    }

    /**
     * A non-blank MIME type decides alone: "video/mp4" gives true and "image/png" gives false,
     * whatever the URI says. Without one, only the listed file endings count, so a URI with no
     * extension is treated as an image.
     */
    private fun isVideoType(mimeType: String?, uri: Uri): Boolean {
        if (!mimeType.isNullOrBlank()) {
            return mimeType.lowercase(Locale.getDefault()).startsWith("video")
        }
        val uriString = uri.toString().lowercase(Locale.getDefault())
        return uriString.endsWith(".mp4") ||
            uriString.endsWith(".mov") ||
            uriString.endsWith(".m4v") ||
            uriString.endsWith(".avi") ||
            uriString.endsWith(".mkv") ||
            uriString.endsWith(".webm")
    }

    /**
     * Resolves a server id first and reports an error without calling the server when none is
     * found. Fingerprints are taken from the message as passed, before the request; after server
     * success they are recorded in RevokedMessageStore and the list entry is marked revoked.
     */
    fun revokeMessage(message: ChatMessageUi, onError: (String) -> Unit) {
        Log.d(
            logTag,
            "revoke start id=${message.id} type=${message.msgType} outgoing=${message.isOutgoing} group=$isGroupChat sessionId=$sessionId teamId=$teamId"
        )
        val messageId = resolveMessageId(message)
        if (messageId == null) {
            Log.d(logTag, "revoke resolve failed localId=${message.id}")
            onError("消息正在发送中")
            return
        }
        val fingerprint = buildRevokeFingerprint(message)
        val weakFingerprint = buildWeakFingerprint(message)
        val mediaFingerprint = normalizeMediaSrc(message.mediaSrc)
        viewModelScope.launch {
            try {
                val response = if (isGroupChat) {
                    apiService.revokeTeamChatMessage(msgId = messageId)
                } else {
                    apiService.revokeChatMessage(msgId = messageId)
                }
                if (!response.isSuccess) {
                    Log.d(
                        logTag,
                        "revoke api failed msgId=$messageId code=${response.code} message=${response.message}"
                    )
                    onError(response.message)
                    return@launch
                }
                Log.d(logTag, "revoke api success msgId=$messageId")
                val scopeId = if (isGroupChat) teamId else sessionId
                if (scopeId != null) {
                    RevokedMessageStore.markRevoked(isGroup = isGroupChat, scopeId = scopeId, messageId = messageId)
                    RevokedMessageStore.markFingerprint(isGroup = isGroupChat, scopeId = scopeId, fingerprint = fingerprint)
                    RevokedMessageStore.markWeakFingerprint(isGroup = isGroupChat, scopeId = scopeId, fingerprint = weakFingerprint)
                    RevokedMessageStore.markMedia(isGroup = isGroupChat, scopeId = scopeId, mediaSrc = mediaFingerprint)
                }
                // Both ids are matched because the message passed in may carry the local id while
                // the list already holds the server-id copy, or the other way round.
                _messages.value = _messages.value.map { item ->
                    if (item.id == message.id || item.id == messageId.toString()) {
                        item.copy(content = revokedContent(item.isOutgoing), isRevoked = true)
                    } else {
                        item
                    }
                }
                saveCache()
            } catch (e: Exception) {
                onError(e.message ?: "撤回失败")
            }
        }
    }

    /**
     * Only private chats with a resolvable id call the server; group messages and unresolved local
     * entries are removed locally only. Removal matches message.id, not the resolved id.
     */
    fun deleteMessage(message: ChatMessageUi, onError: (String) -> Unit) {
        val messageId = resolveMessageId(message)
        viewModelScope.launch {
            try {
                if (!isGroupChat && messageId != null) {
                    val response = apiService.deleteChatMessage(msgId = messageId)
                    if (!response.isSuccess) {
                        onError(response.message)
                        return@launch
                    }
                }
                _messages.value = _messages.value.filter { it.id != message.id }
                saveCache()
            } catch (e: Exception) {
                onError(e.message ?: "删除失败")
            }
        }
    }

    // 拍一拍冷却时间戳（毫秒）
    private var lastPatPatTime: Long = 0L

    /**
     * 发送私聊拍一拍消息（msg_type=13），内含 10 秒冷却。
     *
     * @param targetUserId 被拍用户 ID
     * @param targetUserName 被拍用户名（用于生成提示文案）
     * @param onError 错误回调
     */
    fun sendPatPatMessage(
        targetUserId: Long,
        targetUserName: String,
        onError: (String) -> Unit
    ) {
        // lastPatPatTime starts at 0, so the first pat always passes. With the last accepted pat
        // at 1,000,000 ms, a tap at 1,008,000 gives 8,000 < 10,000 and is rejected.
        val now = System.currentTimeMillis()
        if (now - lastPatPatTime < 10_000L) {
            onError("操作太快啦，休息一下吧")
            return
        }
        // The time is stored only for an accepted pat, so a rejected tap does not extend the wait.
        lastPatPatTime = now

        // The receiver is an empty string, so this always gives the fallback text.
        val patContent = "".ifBlank { "拍了拍" }
        val displayText = "我拍了拍\"$targetUserName\""
        // The id still starts with "local_", so it is treated as unconfirmed; no server id is read
        // from the response, so this method never renames it.
        val tempId = "local_pat_${System.currentTimeMillis()}"
        val optimistic = ChatMessageUi(
            id = tempId,
            content = displayText,
            msgType = 13,
            isOutgoing = true,
            timeSeconds = System.currentTimeMillis() / 1000,
            senderId = UserSession.currentUserId,
            senderName = UserSession.userInfo?.username,
            senderAvatar = UserSession.userInfo?.avatar
        )
        _messages.value = (_messages.value + optimistic).sortedBy { it.timeSeconds }
        saveCache()

        viewModelScope.launch {
            try {
                // Without a sessionId nothing is sent and no error is reported, while the
                // optimistic entry stays.
                val currentSessionId = sessionId ?: return@launch
                val response = apiService.sendPatPatMessage(
                    receiverId = targetUserId,
                    content = displayText,
                    sessionId = currentSessionId,
                    patPatContent = patContent,
                    patPatExt = ""
                )
                // Errors are reported, but the optimistic pat is kept in the list either way.
                if (!response.isSuccess) {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "发送失败")
            }
        }
    }

    /**
     * Errors from the server call are swallowed, and the read event is emitted in finally, so
     * listeners are told the chat was read even when the call throws.
     */
    fun markAllRead() {
        viewModelScope.launch {
            val event = ChatReadEvent(sessionId = sessionId, toUid = receiverId, teamId = teamId)
            try {
                if (isGroupChat) {
                    teamId?.let { apiService.markMessageAsRead(MarkMessageReadRequest("group", it, null)) }
                } else {
                    // A private read request passes 0 in the group slot and the partner's id in
                    // the last one.
                    receiverId?.let { apiService.markMessageAsRead(MarkMessageReadRequest("private", 0L, it)) }
                }
            } catch (_: Exception) {
            } finally {
                ChatReadEventBus.emit(event)
            }
        }
    }

    /**
     * A senderId of 0 or less is replaced by the current user for outgoing messages and by the
     * partner otherwise; missing names and avatars come from the conversation item.
     */
    private fun mapPrivateMessage(message: ChatHistoryMessage): ChatMessageUi {
        val senderId = if (message.senderId > 0) {
            message.senderId
        } else {
            if (message.isOutgoing) UserSession.currentUserId else receiverId
        }
        val isRevoked = message.isRevoked
        return ChatMessageUi(
            id = message.id.toString(),
            content = if (isRevoked) revokedContent(message.isOutgoing) else decodeMessage(message.content),
            msgType = message.msgType,
            isOutgoing = message.isOutgoing,
            timeSeconds = normalizeTimeSeconds(message.atime),
            mediaSrc = message.mediaSrc,
            postId = message.postId,
            prdId = message.prdId,
            senderId = senderId,
            senderName = message.senderName ?: item.name,
            senderAvatar = message.senderAvatar ?: item.avatar,
            isRevoked = isRevoked,
            patpat = message.patpat
        )
    }

    /**
     * Direction is decided by comparing the sender uid with the current user; with no user signed
     * in the comparison uses 0.
     */
    private fun mapGroupMessage(message: TeamChatMessage): ChatMessageUi {
        val currentUserId = UserSession.currentUserId ?: 0L
        val isOutgoing = message.uid == currentUserId
        val isRevoked = message.isRevoked
        return ChatMessageUi(
            id = message.id.toString(),
            content = if (isRevoked) revokedContent(isOutgoing) else decodeMessage(message.content),
            msgType = message.msgType,
            isOutgoing = isOutgoing,
            timeSeconds = normalizeTimeSeconds(message.atime),
            mediaSrc = message.mediaSrc,
            postId = message.postId,
            prdId = message.prdId,
            senderId = message.uid,
            senderName = message.uname,
            senderAvatar = message.avatar,
            isRevoked = isRevoked,
            patpat = message.patpat
        )
    }

    /**
     * The same ordering lets "&amp;lt;" become "&lt;" and then "<", since the "&lt;" replacement
     * runs after "&amp;".
     */
    private fun decodeMessage(text: String): String {
        // "&amp;" is decoded after "&quot;", so "&amp;quot;" becomes "&quot;" and not a quote
        // character.
        return text
            .replace("&quot;", "\"")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&nbsp;", " ")
    }

    // 毫秒时间戳转换为秒
    private fun normalizeTimeSeconds(raw: Long): Long {
        // Values above 10,000,000,000 are treated as milliseconds: 1,700,000,000,000 becomes
        // 1,700,000,000, while 1,700,000,000 is already in seconds and stays.
        return if (raw > 10_000_000_000L) raw / 1000 else raw
    }

    /**
     * Incoming entries replace cached ones with the same id but keep the position of the first
     * insertion; the collapsing step then sorts by time.
     */
    private fun mergeMessages(
        cached: List<ChatMessageUi>,
        incoming: List<ChatMessageUi>
    ): List<ChatMessageUi> {
        val map = LinkedHashMap<String, ChatMessageUi>()
        cached.forEach { map[it.id] = it }
        incoming.forEach { map[it.id] = it }
        return collapseLocalEchoDuplicates(map.values.toList())
    }

    // 去掉已有服务端消息对应的本地临时消息（同类型、同内容、同媒体、时间相差 180 秒内）
    private fun collapseLocalEchoDuplicates(messages: List<ChatMessageUi>): List<ChatMessageUi> {
        if (messages.isEmpty()) return messages
        // Work is done on a time-sorted copy, so the result comes out in time order.
        val sorted = messages.sortedBy { it.timeSeconds }
        val realOutgoing = sorted.filter { it.isOutgoing && !it.id.startsWith("local_") }
        if (realOutgoing.isEmpty()) {
            return collapseSuspiciousPrivateEmojiDuplicates(sorted)
        }

        // Each confirmed message can cancel at most one local entry: two identical local sends and
        // one echo leave one local entry.
        val consumedRealIds = BooleanArray(realOutgoing.size)
        val result = mutableListOf<ChatMessageUi>()
        sorted.forEach { message ->
            if (!message.isOutgoing || !message.id.startsWith("local_")) {
                result.add(message)
                return@forEach
            }
            val normalizedContent = decodeMessage(message.content)
            val normalizedMedia = normalizeMediaSrc(message.mediaSrc)
            val matchedIndex = realOutgoing.indices.firstOrNull { index ->
                if (consumedRealIds[index]) return@firstOrNull false
                val candidate = realOutgoing[index]
                // Example: a local "hi" at 100 s and a confirmed "hi" at 250 s differ by 150 ≤
                // 180, so the local one is dropped; at 300 s they differ by 200 and both stay.
                candidate.msgType == message.msgType &&
                    decodeMessage(candidate.content) == normalizedContent &&
                    normalizeMediaSrc(candidate.mediaSrc) == normalizedMedia &&
                    abs(candidate.timeSeconds - message.timeSeconds) <= 180L
            } ?: -1
            if (matchedIndex >= 0) {
                consumedRealIds[matchedIndex] = true
            } else {
                result.add(message)
            }
        }
        // The emoji pass runs on every path, including when no confirmed outgoing message exists.
        return collapseSuspiciousPrivateEmojiDuplicates(result)
    }

    // 私聊中重复出现的自发表情消息只保留 ID 更可靠的一条
    private fun collapseSuspiciousPrivateEmojiDuplicates(messages: List<ChatMessageUi>): List<ChatMessageUi> {
        // Only outgoing emoji-token messages in private chats are checked, and the rest pass
        // through in their order.
        if (isGroupChat || messages.isEmpty()) return messages
        val currentUserId = UserSession.currentUserId
        val result = mutableListOf<ChatMessageUi>()
        messages.forEach { message ->
            val normalizedContent = decodeMessage(message.content).trim()
            val isSuspicious = isTyEmojiMessagePayload(normalizedContent) && message.isOutgoing
            if (!isSuspicious) {
                result.add(message)
                return@forEach
            }

            val existingIndex = result.indexOfFirst { existing ->
                val existingContent = decodeMessage(existing.content).trim()
                val sameConversationPayload = existing.msgType == message.msgType &&
                        existingContent == normalizedContent &&
                        normalizeMediaSrc(existing.mediaSrc) == normalizeMediaSrc(message.mediaSrc) &&
                        abs(existing.timeSeconds - message.timeSeconds) <= 180L
                // When both sender ids are known they must be equal; otherwise it is enough that
                // either side is the current user.
                val sameOutgoingSender = when {
                    existing.senderId != null && message.senderId != null -> existing.senderId == message.senderId
                    else -> existing.senderId == currentUserId || message.senderId == currentUserId
                }
                // At least one of the pair must have an unstable id, so two entries with proper
                // server ids are both kept.
                sameConversationPayload && sameOutgoingSender &&
                        (isUnstableEchoId(existing) || isUnstableEchoId(message))
            }

            if (existingIndex < 0) {
                result.add(message)
                return@forEach
            }

            // The kept message takes the slot of the earlier one, so list order is preserved.
            result[existingIndex] = selectStableMessage(result[existingIndex], message)
        }
        return result
    }

    /**
     * "local_123", a non-numeric id, "0" and "1" count as unstable; "5821" does not.
     */
    private fun isUnstableEchoId(message: ChatMessageUi): Boolean {
        if (message.id.startsWith("local_")) return true
        val numericId = parseMessageId(message.id) ?: return true
        return numericId <= 1L
    }

    /**
     * A stable id beats an unstable one. When both are stable or both unstable, the larger numeric
     * id wins, and on a tie, including two local ids that both parse to 0, the current entry is
     * kept.
     */
    private fun selectStableMessage(
        current: ChatMessageUi,
        candidate: ChatMessageUi
    ): ChatMessageUi {
        val currentUnstable = isUnstableEchoId(current)
        val candidateUnstable = isUnstableEchoId(candidate)
        when {
            currentUnstable && !candidateUnstable -> return candidate
            !currentUnstable && candidateUnstable -> return current
        }
        val currentId = parseMessageId(current.id) ?: 0L
        val candidateId = parseMessageId(candidate.id) ?: 0L
        return if (candidateId > currentId) candidate else current
    }

    /**
     * The cache key is the teamId for group chats and the sessionId for private ones; without that
     * key nothing is written.
     */
    internal fun saveCache(messages: List<ChatMessageUi> = _messages.value) {
        if (isGroupChat) {
            teamId?.let { ChatHistoryCacheManager.saveGroupCache(messages, it) }
        } else {
            sessionId?.let { ChatHistoryCacheManager.savePrivateCache(messages, it) }
        }
    }
    private fun revokedContent(isOutgoing: Boolean): String {
        return if (isOutgoing) "你撤回了一条消息" else "对方撤回了一条消息"
    }

    /**
     * A bare number or numeric string is accepted when it is above 1. In an object the keys are
     * tried in order, and a value of 1 or less moves on to the next key, so
     * {"msg_id":0,"id":"884"} gives 884. Nested objects are not searched.
     */
    internal fun extractMessageId(data: JsonElement?): Long? {
        if (data == null || data.isJsonNull) return null
        if (data.isJsonPrimitive) {
            val primitive = data.asJsonPrimitive
            val number = when {
                primitive.isNumber -> primitive.asLong
                primitive.isString -> primitive.asString.toLongOrNull()
                else -> null
            }
            if (number != null && number > 1L) return number
        }
        if (data.isJsonObject) {
            val js = data.asJsonObject
            listOf("msg_id", "msgId", "id", "message_id").forEach { key ->
                if (js.has(key)) {
                    val el = js.get(key)
                    if (el != null && el.isJsonPrimitive) {
                        // The text form is tried first; a number such as 5.0 has the text "5.0",
                        // which does not parse, so the numeric fallback reads it as 5.
                        val num = el.asJsonPrimitive.asString.toLongOrNull()
                            ?: (if (el.asJsonPrimitive.isNumber) el.asJsonPrimitive.asLong else null)
                        if (num != null && num > 1L) return num
                    }
                }
            }
        }
        return null
    }

    /**
     * Null ids and ids of 1 or less are ignored. The rename keeps list order, since the time does
     * not change, and the cache is saved even when no entry had that local id.
     */
    internal fun updateLocalMessageId(localId: String, serverId: Long?) {
        if (serverId == null) return
        if (serverId <= 1L) {
            Log.d(logTag, "skip updateLocalId local=$localId invalidServerId=$serverId")
            return
        }
        Log.d(logTag, "updateLocalId local=$localId server=$serverId")
        val mapped = _messages.value.map { msg ->
            if (msg.id == localId) msg.copy(id = serverId.toString()) else msg
        }
        _messages.value = mapped
        saveCache()
    }

    /**
     * Entries already revoked are left as they are. The checks run in order, exact id, full
     * fingerprint, weak fingerprint, then media, and the first hit marks the entry; local ids do
     * not parse, so they skip the id check.
     */
    private fun applyLocalRevoked(messages: List<ChatMessageUi>): List<ChatMessageUi> {
        val scopeId = if (isGroupChat) teamId else sessionId
        if (scopeId == null) {
            return messages
        }
        return messages.map { message ->
            if (message.isRevoked) return@map message
            val messageId = message.id.toLongOrNull()
            val fingerprint = buildRevokeFingerprint(message)
            val weakFingerprint = buildWeakFingerprint(message)
            val mediaFingerprint = normalizeMediaSrc(message.mediaSrc)
            when {
                messageId != null && RevokedMessageStore.isRevoked(isGroup = isGroupChat, scopeId = scopeId, messageId = messageId) -> {
                    Log.d(logTag, "applyLocalRevoked hit msgId=$messageId group=$isGroupChat scope=$scopeId")
                    message.copy(content = revokedContent(message.isOutgoing), isRevoked = true)
                }

                RevokedMessageStore.isFingerprintRevoked(isGroup = isGroupChat, scopeId = scopeId, fingerprint = fingerprint) -> {
                    Log.d(logTag, "applyLocalRevoked hit-fp id=${message.id} group=$isGroupChat scope=$scopeId fp=$fingerprint")
                    message.copy(content = revokedContent(message.isOutgoing), isRevoked = true)
                }

                RevokedMessageStore.isWeakFingerprintRevoked(isGroup = isGroupChat, scopeId = scopeId, fingerprint = weakFingerprint) -> {
                    Log.d(logTag, "applyLocalRevoked hit-fp-weak id=${message.id} group=$isGroupChat scope=$scopeId fp=$weakFingerprint")
                    message.copy(content = revokedContent(message.isOutgoing), isRevoked = true)
                }

                RevokedMessageStore.isMediaRevoked(isGroup = isGroupChat, scopeId = scopeId, mediaSrc = mediaFingerprint) -> {
                    Log.d(logTag, "applyLocalRevoked hit-media id=${message.id} group=$isGroupChat scope=$scopeId media=$mediaFingerprint")
                    message.copy(content = revokedContent(message.isOutgoing), isRevoked = true)
                }

                else -> message
            }
        }
    }

    // 本地临时消息没有服务端 ID 时，取时间相近的已发送消息的 ID
    private fun resolveMessageId(message: ChatMessageUi): Long? {
        // A numeric id is returned as is; any other id that does not start with "local_" cannot be
        // resolved.
        parseMessageId(message.id)?.let { return it }
        if (!message.id.startsWith("local_")) return null
        val targetTime = message.timeSeconds
        // Only confirmed outgoing messages of the same type and content within 120 seconds of the
        // local message are candidates. The last one in list order, which is sorted by time, is taken.
        val targetContent = decodeMessage(message.content)
        val nearby = _messages.value
            .filter { item ->
                item.isOutgoing &&
                    !item.id.startsWith("local_") &&
                    item.msgType == message.msgType &&
                    decodeMessage(item.content) == targetContent &&
                    abs(item.timeSeconds - targetTime) <= 120L
            }
        // With no matching candidate nearby, no ID is resolved.
        val fallback = nearby.lastOrNull()
        Log.d(logTag, "resolve local=${message.id} targetTime=$targetTime candidates=${nearby.size} fallback=${fallback?.id}")
        return fallback?.let { parseMessageId(it.id) }
    }

    // 本地 content:// 与 file:// 地址不参与比较，远程地址去掉图片域名前缀
    private fun normalizeMediaSrc(src: String?): String {
        // Null or blank gives "". The scheme test ignores case, but the host prefixes are removed
        // from the original text, so only exact lowercase prefixes are stripped.
        if (src.isNullOrBlank()) return ""
        val lower = src.lowercase(Locale.getDefault())
        if (lower.startsWith("content://") || lower.startsWith("file://")) return ""
        return src
            .removePrefix("https://img.media-cdn.example/")
            .removePrefix("http://img.media-cdn.example/")
    }

    private fun buildRevokeFingerprint(message: ChatMessageUi): String {
        // Time is grouped into 5-second buckets: 1,700,000,003 and 1,700,000,004 share bucket
        // 340,000,000, while 1,700,000,005 starts the next one, so two sends either side of that
        // edge get different fingerprints.
        val bucket = normalizeTimeSeconds(message.timeSeconds) / 5
        val type = effectiveMsgType(message)
        val media = normalizeMediaSrc(message.mediaSrc)
        // Content is included only for msgType 1 and is not decoded, while the type slot uses the
        // effective type.
        val content = if (message.msgType == 1) message.content else ""
        // A missing sender is written as 0, so entries with no sender share that slot.
        return "$type|$bucket|${message.senderId ?: 0}|$media|$content"
    }

    private fun buildWeakFingerprint(message: ChatMessageUi): String {
        // The weak fingerprint leaves out media, so a media message of the same effective type
        // from the same sender in the same 5-second bucket counts as revoked once one of them is.
        // A text keeps its decoded content, so another text sent in the same bucket stays shown.
        val bucket = normalizeTimeSeconds(message.timeSeconds) / 5
        val type = effectiveMsgType(message)
        // A text with remote media counts as type 2 here and so drops its content.
        val content = if (type == 1) decodeMessage(message.content) else ""
        return "$type|$bucket|${message.senderId ?: 0}|$content"
    }

    private fun effectiveMsgType(message: ChatMessageUi): Int {
        return if (message.msgType == 1 && normalizeMediaSrc(message.mediaSrc).isNotBlank()) 2 else message.msgType
    }

    private fun parseMessageId(raw: String): Long? {
        // Local ids are rejected before parsing, so a temporary entry never yields a server id.
        if (raw.startsWith("local_")) return null
        return raw.toLongOrNull()
    }

    private fun isTyEmojiMessagePayload(content: String): Boolean {
        // The whole trimmed content must be one token: "[jj:smile_1]" matches, while "[jj:smile_1]
        // hi" does not.
        return tyEmojiPayloadRegex.matches(content.trim())
    }

    companion object {
        private val tyEmojiPayloadRegex = Regex("^\\[jj:[A-Za-z0-9_]+]$")
    }
}

/*
 * Drives an AI chat screen for one UnifiedMessageItem and exposes its state as read-only
 * StateFlows. loadInitial runs in one coroutine: it first resolves the avatar config, using a
 * locally built fallback if needed, and then either loads the known conversation's history or
 * looks up the most recent matching conversation. sendMessage shows the user's text at once, posts
 * it, and takes the conversation id from the first reply. It then adds an empty assistant message
 * that typeWriterEffect fills one character at a time. Every full-list update goes through
 * dedupeMessages, which gives each message a non-blank, unique id.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.AIAvatarConfig
import com.dalrorel.ty.data.api.AIChatMessage
import com.dalrorel.ty.data.api.AIChatRequest
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.utils.AiFriendlyErrorHelper
import com.dalrorel.ty.utils.NotificationManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AIChatViewModel(
    private val item: UnifiedMessageItem
) : ViewModel() {

    /**
     * Read from the application object once, when the ViewModel is constructed.
     */
    private val apiService = DalrorelApplication.apiService
    private val logTag = "AIChat"

    private val _aiAvatar = MutableStateFlow<AIAvatarConfig?>(null)
    val aiAvatar: StateFlow<AIAvatarConfig?> = _aiAvatar.asStateFlow()

    private val _messages = MutableStateFlow<List<AIChatMessage>>(emptyList())
    val messages: StateFlow<List<AIChatMessage>> = _messages.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isStreaming = MutableStateFlow(false)
    val isStreaming: StateFlow<Boolean> = _isStreaming.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Set true on every path that ends a history lookup, including empty, failed and thrown cases,
     * so the UI can tell "no history" apart from "still loading".
     */
    private val _hasLoadedHistory = MutableStateFlow(false)
    val hasLoadedHistory: StateFlow<Boolean> = _hasLoadedHistory.asStateFlow()

    /**
     * Seeded from the item, then replaced when loadRecentConversation picks a conversation or when
     * the first successful send returns an id.
     */
    private val _currentConversationId = MutableStateFlow<String?>(item.conversationId)
    val currentConversationId: StateFlow<String?> = _currentConversationId.asStateFlow()

    /**
     * The avatar must load first because loadRecentConversation filters by the avatar's aiType.
     * Both steps run one after the other in the same coroutine, and each call starts a new load.
     */
    fun loadInitial() {
        viewModelScope.launch {
            Log.d(logTag, "loadInitial id=${item.id} aiAvatarId=${item.aiAvatarId} conversationId=${item.conversationId}")
            loadAIAvatarConfig()

            val conversationId = _currentConversationId.value
            if (!conversationId.isNullOrBlank()) {
                loadConversationHistory(conversationId)
            } else {
                loadRecentConversation()
            }
        }
    }

    /**
     * Blank input is dropped. The user message is appended before the request, so it stays in the
     * list even when sending fails.
     */
    fun sendMessage(content: String) {
        val trimmed = content.trim()
        if (trimmed.isEmpty()) return
        Log.d(logTag, "sendMessage text=${trimmed.take(20)} conv=${_currentConversationId.value}")

        val userMessage = AIChatMessage(
            id = UUID.randomUUID().toString(),
            role = "user",
            content = trimmed,
            timestamp = nowString()
        )
        _messages.value = dedupeMessages(_messages.value + userMessage)
        // Covers only the wait for the reply; it is cleared before the typewriter starts, not when
        // typing ends.
        _isStreaming.value = true

        viewModelScope.launch {
            try {
                // If the avatar has not loaded yet, aiType falls back to "assistant".
                val response = apiService.sendAIChatMessage(
                    AIChatRequest(
                        message = trimmed,
                        aiAvatarId = item.aiAvatarId,
                        aiType = _aiAvatar.value?.aiType ?: "assistant",
                        conversationId = _currentConversationId.value
                    )
                )
                val data = response.data
                if (response.isSuccess && data != null) {
                    Log.d(logTag, "sendMessage success conv=${data.conversationId}")
                    val reply = data.reply
                    // Only the first reply's conversation id is kept; later replies never
                    // overwrite an existing id.
                    if (_currentConversationId.value.isNullOrBlank()) {
                        _currentConversationId.value = data.conversationId
                    }
                    // Empty placeholder that the typewriter effect fills in
                    val aiMessage = AIChatMessage(
                        id = UUID.randomUUID().toString(),
                        role = "assistant",
                        content = "",
                        timestamp = nowString()
                    )
                    _messages.value = dedupeMessages(_messages.value + aiMessage)
                    _isStreaming.value = false
                    // The id was set from a UUID just above, so it is non-null here.
                    typeWriterEffect(aiMessage.id!!, reply)
                } else {
                    Log.d(logTag, "sendMessage failed code=${response.code} message=${response.message}")
                    _isStreaming.value = false
                    // Service-busy errors raise a warning toast; other errors show the friendly
                    // text as an error.
                    val friendly = AiFriendlyErrorHelper.friendlyMessage(response.message, "服务繁忙，请稍后再试")
                    _errorMessage.value = friendly
                    if (AiFriendlyErrorHelper.isServiceBusy(response.message)) {
                        NotificationManager.showWarning("服务繁忙，请稍后再试")
                    } else {
                        NotificationManager.showError("发送失败", friendly)
                    }
                }
            } catch (e: Exception) {
                Log.e(logTag, "sendMessage error", e)
                _isStreaming.value = false
                val friendly = AiFriendlyErrorHelper.friendlyMessage(e, "服务繁忙，请稍后再试")
                _errorMessage.value = friendly
                if (AiFriendlyErrorHelper.isServiceBusy(e.message)) {
                    NotificationManager.showWarning("服务繁忙，请稍后再试")
                } else {
                    NotificationManager.showError("发送失败", friendly)
                }
            }
        }
    }

    /**
     * A null or non-positive uid skips the network. A failed or thrown request also falls back, so
     * _aiAvatar is non-null once this returns.
     */
    private suspend fun loadAIAvatarConfig() {
        val uid = item.toUid
        if (uid == null || uid <= 0L) {
            Log.d(logTag, "loadAIAvatarConfig fallback uid=$uid")
            _aiAvatar.value = fallbackAvatar()
            return
        }
        try {
            val response = apiService.getAIAvatarByUid(uid)
            val avatar = response.data
            if (response.isSuccess && avatar != null) {
                val aiType = avatar.aiType
                Log.d(logTag, "loadAIAvatarConfig success uid=$uid aiType=$aiType")
                _aiAvatar.value = avatar
            } else {
                Log.d(logTag, "loadAIAvatarConfig failed code=${response.code} message=${response.message}")
                _aiAvatar.value = fallbackAvatar()
            }
        } catch (e: Exception) {
            Log.d(logTag, "loadAIAvatarConfig error")
            _aiAvatar.value = fallbackAvatar()
        }
    }

    private suspend fun loadConversationHistory(conversationId: String) {
        _isLoading.value = true
        try {
            val response = apiService.getAIChatMessages(conversationId)
            val data = response.data
            if (response.isSuccess && data != null) {
                Log.d(logTag, "loadHistory success conv=$conversationId count=${data.messages.size}")
                // The server list replaces the current messages rather than being merged into
                // them, with ids normalized first.
                val list = data.messages.map { message ->
                    ensureMessageId(message)
                }
                _messages.value = dedupeMessages(list)
            } else {
                Log.d(logTag, "loadHistory failed code=${response.code} message=${response.message}")
                // The error is surfaced only when nothing is on screen yet, so a failed reload
                // keeps the existing messages.
                if (_messages.value.isEmpty()) {
                    _errorMessage.value = response.message
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, "loadHistory error", e)
            if (_messages.value.isEmpty()) {
                _errorMessage.value = e.message ?: "加载失败"
            }
        } finally {
            _isLoading.value = false
            _hasLoadedHistory.value = true
        }
    }

    /**
     * Asks for the first page of 20 conversations and then also filters by avatar id on the
     * client.
     */
    private suspend fun loadRecentConversation() {
        _isLoading.value = true
        try {
            val response = apiService.getAIConversations(
                page = 1,
                limit = 20,
                aiAvatarId = item.aiAvatarId,
                aiType = _aiAvatar.value?.aiType
            )
            val data = response.data
            if (response.isSuccess && data != null) {
                Log.d(logTag, "loadRecent success total=${data.conversations.size}")
                // The item's Long avatar id is compared as an Int. With item.aiAvatarId 5 and
                // conversations for avatars 5 and 7, only the one for avatar 5 remains. A null id
                // keeps all of them.
                val filtered = data.conversations.filter { conv ->
                    item.aiAvatarId == null || conv.aiAvatarId == item.aiAvatarId?.toInt()
                }
                val latest = filtered.sortedByDescending { it.updatedAt }.firstOrNull()
                if (latest == null) {
                    Log.d(logTag, "loadRecent empty convs")
                    // Returning from inside try still runs the finally block, which clears
                    // isLoading.
                    _hasLoadedHistory.value = true
                    return
                }
                Log.d(logTag, "loadRecent pick conv=${latest.conversationId}")
                _currentConversationId.value = latest.conversationId
                // The nested call sets isLoading itself and marks history as loaded; the outer
                // finally then clears isLoading again.
                loadConversationHistory(latest.conversationId)
            } else {
                Log.d(logTag, "loadRecent failed code=${response.code} message=${response.message}")
                _hasLoadedHistory.value = true
            }
        } catch (e: Exception) {
            Log.d(logTag, "loadRecent error")
            _hasLoadedHistory.value = true
        } finally {
            _isLoading.value = false
        }
    }

    // Reveals the reply one character at a time in the message with the given id
    private fun typeWriterEffect(messageId: String, fullText: String) {
        // Each character rebuilds the list and updates the message matched by id. If that id is
        // gone, nothing changes but the loop still runs to the end. Several sends start
        // independent typewriters.
        viewModelScope.launch {
            var current = ""
            for (ch in fullText) {
                current += ch
                _messages.value = _messages.value.map { msg ->
                    if (msg.id == messageId) msg.copy(content = current) else msg
                }
                delay(typingDelayMs(ch))
            }
        }
    }

    /**
     * Pauses after punctuation and spaces to mimic typing rhythm. For example, "Hi, ok." waits
     * 25+25+80+40+25+25+150 = 370 ms in total.
     */
    private fun typingDelayMs(ch: Char): Long {
        return when (ch) {
            '\n', ' ' -> 40L
            '.', '!', '?', '。', '！', '？' -> 150L
            ',', ';', ':', '，', '；', '：' -> 80L
            else -> 25L
        }
    }

    private fun nowString(): String {
        // A new formatter is built on each call and uses the device's default locale and time
        // zone.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return format.format(Date())
    }

    /**
     * For example, " abc " becomes "abc", and a null or all-space id gets a new UUID. An already
     * clean id returns the same instance.
     */
    private fun ensureMessageId(message: AIChatMessage): AIChatMessage {
        val normalized = message.id?.trim().orEmpty()
        return if (normalized.isBlank()) {
            message.copy(id = UUID.randomUUID().toString())
        } else if (normalized != message.id) {
            message.copy(id = normalized)
        } else {
            message
        }
    }

    // Keeps the last message for each id, in first-seen order
    private fun dedupeMessages(list: List<AIChatMessage>): List<AIChatMessage> {
        // Writing an existing key replaces its value but keeps the key's first position, so [a1,
        // b, a2] becomes [a2, b].
        val seen = LinkedHashMap<String, AIChatMessage>()
        list.forEach { message ->
            val safe = ensureMessageId(message)
            val key = safe.id ?: UUID.randomUUID().toString()
            seen[key] = safe
        }
        return seen.values.toList()
    }

    /**
     * Built from the item's own fields, using 0L for a missing avatar id or uid and fixing the
     * type as "assistant" and the status as 1.
     */
    private fun fallbackAvatar(): AIAvatarConfig {
        return AIAvatarConfig(
            id = item.aiAvatarId ?: 0L,
            uid = item.toUid ?: 0L,
            aiName = item.name,
            aiType = "assistant",
            aiPrompt = null,
            isPinned = if (item.isPinned) 1 else 0,
            pinOrder = item.pinOrder,
            status = 1,
            userName = item.name,
            userAvatar = item.avatar
        )
    }
}

/*
 * Opens a private chat with a user by asking the server for a chat session, with a raw JSON call
 * as fallback. On success it publishes a new private-chat item into the shared active-chat state.
 * parsePrivateChatSessionId reads the id from that raw reply, and any failure or missing id shows
 * an error instead.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ActiveSimpleUser
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.utils.NotificationManager
import com.google.gson.JsonObject

/** The session id in a raw creat-sessions answer ({"data":{"id":...}}), or null. */
internal fun parsePrivateChatSessionId(raw: JsonObject): Long? =
    raw.getAsJsonObject("data")?.get("id")?.takeUnless { it.isJsonNull }?.asString?.toLongOrNull()

internal suspend fun openPrivateChat(
    userId: Long,
    user: ActiveSimpleUser,
    activeChatItem: MutableState<UnifiedMessageItem?>,
) {
    try {
        val response = DalrorelApplication.apiService.createChatSession(receiverId = userId)
        val typedSessionId = response.data?.id
        // Falls back to the raw endpoint when the typed response carries no session data
        val rawSessionId = if (response.isSuccess && typedSessionId != null || response.data != null) {
            null
        } else {
            val raw = DalrorelApplication.apiService.createChatSessionRaw(userId = userId)
            parsePrivateChatSessionId(raw)
        }
        // The typed id wins, and the raw id is used only when the typed one is null.
        val sessionId = typedSessionId ?: rawSessionId
        val nameLabel = user.uname ?: "用户"
        if (sessionId == null) {
            NotificationManager.showError(
                "私聊打开失败",
                "请稍后重试",
            )
        } else {
            activeChatItem.value = UnifiedMessageItem(
                "active_${userId}_$sessionId",
                "private_chat",
                nameLabel,
                user.avatar,
                "",
                System.currentTimeMillis() / 1000,
                0,
                false,
                0,
                true,
                null,
                null,
                sessionId,
                userId,
                null,
                null
            )
        }
    } catch (e: Exception) {
        NotificationManager.showError(
            "私聊打开失败",
            "请稍后重试"
        )
    }
}

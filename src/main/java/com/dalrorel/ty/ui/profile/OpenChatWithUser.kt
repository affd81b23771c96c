/*
 * Requests a private chat session with userId, wraps it as a UnifiedMessageItem showing the given
 * user's name and avatar, and passes it to onOpenChat; an unsuccessful reply or an exception shows
 * an error notification instead. isCreatingChat is set back to false in every outcome.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.data.api.UserInfo
import com.dalrorel.ty.utils.NotificationManager

/**
 * 打开与用户的私聊会话
 */
internal suspend fun openChatWithUser(
    apiService: ApiService,
    userId: Long,
    userInfo: UserInfo,
    onOpenChat: (UnifiedMessageItem) -> Unit,
    isCreatingChat: MutableState<Boolean>
) {
    try {
        val response = apiService.createChatSession(receiverId = userId)

        if (response.isSuccess && response.data != null) {
            // The item built next uses the session id as both id and sessionId. It falls back to
            // an empty last message when content is null, and to the current Unix time in seconds
            // when mtime is null.
            val chatSession = response.data

            // 构建会话对象并回调
            val chatItem = UnifiedMessageItem(
                id = chatSession.id.toString(),
                itemType = "private_chat",
                name = userInfo.username,
                avatar = userInfo.avatar,
                lastMessage = chatSession.content ?: "",
                lastMessageTime = (chatSession.mtime ?: (System.currentTimeMillis() / 1000).toInt()).toLong(),
                0,
                false,
                0,
                false,
                null,
                null,
                sessionId = chatSession.id,
                toUid = userId,
                null,
                null
            )

            onOpenChat(chatItem)
        } else {
            NotificationManager.showError("创建会话失败")
        }
    } catch (e: Exception) {
                NotificationManager.showError("创建会话失败")
    } finally {
        isCreatingChat.value = false
    }
}

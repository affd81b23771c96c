package com.dalrorel.ty.data.api

/**
 * 聊天会话
 */
data class ChatSession(
    val sessionId: String,
    val userId: Int,
    val nickname: String,
    val avatar: String,
    val lastMessage: String,
    val lastTime: Long,
    val unreadCount: Int
)

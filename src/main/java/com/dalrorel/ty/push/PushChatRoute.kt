package com.dalrorel.ty.push

/**
 * The chat a push opens: a session, and for team chats the team; sender fields are optional.
 */
data class PushChatRoute(
    val sessionId: Long,
    val teamId: Long? = null,
    val senderId: Long? = null,
    val senderName: String? = null,
    val senderAvatar: String? = null,
    val teamName: String? = null
)

package com.dalrorel.ty.data

import com.dalrorel.ty.data.api.PatPatMessageData

/**
 * WebSocket 聊天消息实体
 */
data class WsChatMessage(
    val id: Long,
    val talkId: Long?,     // 会话对象ID
    val talkType: Int?,    // 会话类型
    val msgType: Int,      // 消息类型
    val content: String,
    val mediaSrc: String? = null,
    val postId: Long = 0L,  // 关联的帖子ID
    val prdId: Long = 0L,   // 关联的产品ID
    val senderId: Long? = null,     // 消息发送者ID
    val senderName: String? = null, // 消息发送者名称
    val senderAvatar: String? = null, // 消息发送者头像
    val atime: Long,        // 发送时间戳
    val isOutgoing: Boolean, // 是"自己发的"还是"对方发的"
    val isRevoked: Boolean = false,
    val patpat: PatPatMessageData? = null
)

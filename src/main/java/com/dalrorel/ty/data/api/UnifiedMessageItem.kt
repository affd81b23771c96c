package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter

/**
 * 统一消息列表项模型
 */
@JsonAdapter(UnifiedMessageItemAdapter::class)
data class UnifiedMessageItem(
    /**
     * 唯一标识符
     */
    val id: String,
    
    /**
     * 会话类型
     */
    val itemType: String,
    
    /**
     * 显示名称
     */
    val name: String,
    
    /**
     * 头像URL（可为null）
     */
    val avatar: String?,
    
    /**
     * 最后消息内容
     */
    val lastMessage: String,
    
    /**
     * 最后消息时间（时间戳）
     */
    val lastMessageTime: Long,
    
    /**
     * 未读数量
     */
    val unreadCount: Int,
    
    /**
     * 是否置顶
     */
    val isPinned: Boolean,
    
    /**
     * 置顶顺序（对应pin_order字段）
     */
    val pinOrder: Int,
    
    /**
     * 在线状态
     */
    val isOnline: Boolean,
    
    /**
     * AI头像ID（可为null）
     */
    val aiAvatarId: Long?,
    
    /**
     * 对话ID（可为null）
     */
    val conversationId: String?,
    
    /**
     * 会话ID（可为null）
     */
    val sessionId: Long?,
    
    /**
     * 对方UID（可为null）
     */
    val toUid: Long?,
    
    /**
     * 团队ID（可为null）
     */
    val teamId: Long?,
    
    /**
     * 群成员数（可为null）
     */
    val memberCount: Int?
)

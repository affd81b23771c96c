package com.dalrorel.ty.data.api

/**
 * 聊天记录响应数据
 */
data class ChatHistoryResponse(
    val list: List<ChatMessage>,
    val hasMore: Boolean
)

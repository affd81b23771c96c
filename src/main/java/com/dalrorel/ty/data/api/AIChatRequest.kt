package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 发送给 AI 助手的消息；conversationId 为空时开启新对话 */
data class AIChatRequest(
    @SerializedName("message") val message: String,
    @SerializedName("ai_avatar_id") val aiAvatarId: Long? = null,
    @SerializedName("ai_type") val aiType: String,
    @SerializedName("conversation_id") val conversationId: String? = null
)

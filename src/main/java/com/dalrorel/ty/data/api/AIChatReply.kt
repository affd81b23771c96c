package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** AI 助手的回复 */
data class AIChatReply(
    @SerializedName("conversation_id") val conversationId: String? = null,
    @SerializedName("reply") val reply: String = ""
)

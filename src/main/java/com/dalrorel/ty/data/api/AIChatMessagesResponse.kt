package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 一个 AI 对话的消息记录 */
data class AIChatMessagesResponse(
    @SerializedName("messages") val messages: List<AIChatMessage> = emptyList()
)

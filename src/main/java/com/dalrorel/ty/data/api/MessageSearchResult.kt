package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/** 消息搜索结果项 */
data class MessageSearchResult(
    @SerializedName("id") @JsonAdapter(FlexibleLongAdapter::class) val id: Long,
    @SerializedName("type") val type: String? = null,
    @SerializedName("content") val content: String,
    @SerializedName("atime") @JsonAdapter(FlexibleLongAdapter::class) val atime: Long,
    @SerializedName("msg_type") @JsonAdapter(FlexibleIntAdapter::class) val msgType: Int = 1,
    @SerializedName("media_src") val mediaSrc: String? = null,
    @SerializedName("session_info") val sessionInfo: MessageSearchSessionInfo,
    @SerializedName("sender_info") val senderInfo: MessageSearchSenderInfo
)

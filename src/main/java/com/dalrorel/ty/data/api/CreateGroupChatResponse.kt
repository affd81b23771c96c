package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * 创建群聊响应 DTO
 */
data class CreateGroupChatResponse(
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("id") val id: Long,
    @SerializedName("title") val title: String,
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("atime") val atime: Long
)

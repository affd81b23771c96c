package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/** 创建会话响应 */
data class CreateChatSessionResponse(
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("id") val id: Long,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("talk_type") val talkType: Int? = null,
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("user_id") val userId: Long? = null,
    @JsonAdapter(FlexibleStringAdapter::class)
    @SerializedName("receiver_id") val receiverId: String? = null,  // 用 FlexibleStringAdapter 转成 String
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("atime") val atime: Int? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("mtime") val mtime: Int? = null,
    @SerializedName("content") val content: String? = null
)

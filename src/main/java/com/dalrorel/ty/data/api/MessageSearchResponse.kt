package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/** 消息搜索响应 */
data class MessageSearchResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("data") val data: List<MessageSearchResult> = emptyList(),
    @SerializedName("total") @JsonAdapter(FlexibleIntAdapter::class) val total: Int = 0,
    @SerializedName("hasMore") val hasMore: Boolean = false,
    @SerializedName("message") val message: String? = null
)

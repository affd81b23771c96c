package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 统一消息列表响应。
 */
data class UnifiedMessageListResponse(
    @SerializedName("items") val items: List<UnifiedMessageItem> = emptyList(),
    @SerializedName("hasMore") val hasMore: Boolean = false,
    @SerializedName("currentPage") val currentPage: Int = 1,
    @SerializedName("pageSize") val pageSize: Int = 20,
    @SerializedName("totalCount") val totalCount: Int = 0
)

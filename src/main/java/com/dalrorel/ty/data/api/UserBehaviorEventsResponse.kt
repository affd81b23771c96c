package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 用户行为事件列表响应 */
data class UserBehaviorEventsResponse(
    @SerializedName("events") val events: List<UserBehaviorEvent> = emptyList(),
    @SerializedName("total") val total: Int = 0,
    @SerializedName("current_page") val currentPage: Int = 1,
    @SerializedName("page_size") val pageSize: Int = 20
)

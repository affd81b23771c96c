package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter

/** 系统通知分页列表 */
data class SystemNotificationListResponse(
    @SerializedName("data") val data: List<SystemNotification> = emptyList(),
    @JsonAdapter(FlexibleBooleanAdapter::class) @SerializedName("has_more") val hasMore: Boolean = false,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("total") val total: Int = 0
)

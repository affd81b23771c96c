package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 用户行为统计 - 按日期和事件类型统计
 */
data class UserBehaviorDailyStat(
    @SerializedName("date") val date: String,
    @SerializedName("event_type") val eventType: String,
    @SerializedName("event_count") val eventCount: Int
)

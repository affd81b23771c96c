package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 每日趋势
 */
data class BehaviorDailyTrend(
    @SerializedName("date")
    val date: String,

    @SerializedName("event_count")
    val eventCount: Int,

    @SerializedName("user_count")
    val userCount: Int
)

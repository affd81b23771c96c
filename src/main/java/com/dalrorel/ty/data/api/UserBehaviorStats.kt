package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 用户行为统计概览 */
data class UserBehaviorStats(
    @SerializedName("daily_stats") val dailyStats: List<UserBehaviorDailyStat> = emptyList(),
    @SerializedName("category_stats") val categoryStats: List<UserBehaviorCategoryStat> = emptyList(),
    @SerializedName("recent_events") val recentEvents: List<UserBehaviorRecentEvent> = emptyList()
)

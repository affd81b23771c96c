package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 用户行为概览
 */
data class BehaviorOverview(
    @SerializedName("total_users")
    val totalUsers: Int,
    @SerializedName("active_users")
    val activeUsers: Int,
    @SerializedName("total_events")
    val totalEvents: Int,
    @SerializedName("activity_rate")
    val activityRate: Double,
    @SerializedName("category_stats")
    val categoryStats: List<BehaviorCategoryStat>? = null,
    @SerializedName("daily_trend")
    val dailyTrend: List<BehaviorDailyTrend>? = null
)

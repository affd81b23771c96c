/*
 * Carries a snapshot of user activity counts from the API, with a per-day trend list and the
 * update time kept as a string.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only dailyTrend declares a default, an empty list.
 */
data class UserActivityStats(
    @SerializedName("online_count") val onlineCount: Int,      // 当前在线人数
    @SerializedName("today_active") val todayActive: Int,      // 今日活跃用户
    @SerializedName("week_active") val weekActive: Int,        // 本周活跃用户
    @SerializedName("month_active") val monthActive: Int,      // 本月活跃用户
    @SerializedName("today_new_users") val todayNewUsers: Int, // 今日新增用户
    @SerializedName("total_users") val totalUsers: Int,        // 总用户数
    @SerializedName("daily_trend") val dailyTrend: List<DailyActivityTrend> = emptyList(),
    @SerializedName("update_time") val updateTime: String     // 更新时间
)

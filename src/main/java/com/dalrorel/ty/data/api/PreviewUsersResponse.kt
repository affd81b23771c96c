package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

// MARK: - 预览用户列表响应
data class PreviewUsersResponse(
    @SerializedName("total_count") val totalCount: Int = 0,
    @SerializedName("limited_count") val limitedCount: Int = 0,
    @SerializedName("users") val users: List<PreviewUser> = emptyList(),
    @SerializedName("target_user_ids") val targetUserIds: List<Long> = emptyList(),
    @SerializedName("distance_range") val distanceRange: Int = 0,
    @SerializedName("max_count") val maxCount: Int? = null,
    @SerializedName("daily_limit") val dailyLimit: Int = 0,
    @SerializedName("today_count") val todayCount: Int = 0,
    @SerializedName("can_create") val canCreate: Boolean = false,
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 用户行为统计 - 按事件类别统计
 */
data class UserBehaviorCategoryStat(
    @SerializedName("event_category") val eventCategory: String,
    @SerializedName("count") val count: Int
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 分类统计
 */
data class BehaviorCategoryStat(
    @SerializedName("event_category")
    val eventCategory: String,

    @SerializedName("count")
    val count: Int,

    @SerializedName("unique_users")
    val uniqueUsers: Int
)

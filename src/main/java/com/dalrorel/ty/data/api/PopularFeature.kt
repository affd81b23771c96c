package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 热门功能 */
data class PopularFeature(
    @SerializedName("event_type")
    val eventType: String,
    @SerializedName("usage_count")
    val usageCount: Int,
    @SerializedName("unique_users")
    val uniqueUsers: Int
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 最近事件 */
data class UserBehaviorRecentEvent(
    @SerializedName("id") val id: Int,
    @SerializedName("event_type") val eventType: String,
    @SerializedName("event_category") val eventCategory: String,
    @SerializedName("created_at") val createdAt: String
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 用户行为事件 */
data class UserBehaviorEvent(
    @SerializedName("id") val id: Int,
    @SerializedName("uid") val uid: Int,
    @SerializedName("event_type") val eventType: String,
    @SerializedName("event_category") val eventCategory: String,
    @SerializedName("event_data") val eventData: String? = null,
    @SerializedName("device_info") val deviceInfo: String? = null,
    @SerializedName("ip") val ip: String? = null,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("date") val date: String
)

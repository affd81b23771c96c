package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/** 系统通知列表项；readStatus 1 为已读 */
data class SystemNotification(
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("id") val id: Long = 0L,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("read_status") val readStatus: Int = 0,
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("campaign_id") val campaignId: Long = 0L,
    @SerializedName("title") val title: String = "",
    @SerializedName("summary") val summary: String = "",
    @SerializedName("notification_type") val notificationType: String = "",
    @SerializedName("formatted_time") val formattedTime: String = ""
)

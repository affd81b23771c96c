package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleStringAdapter

/** 系统通知文章详情：头部信息与详情模块 */
data class SystemNotificationArticleDetail(
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("notification_id") val notificationId: Long = 0L,
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("campaign_id") val campaignId: Long = 0L,
    @JsonAdapter(FlexibleStringAdapter::class) @SerializedName("title") val title: String = "",
    @JsonAdapter(FlexibleStringAdapter::class) @SerializedName("summary") val summary: String = "",
    @JsonAdapter(FlexibleStringAdapter::class) @SerializedName("notification_type") val notificationType: String = "",
    @JsonAdapter(FlexibleStringAdapter::class) @SerializedName("formatted_time") val formattedTime: String = "",
    @JsonAdapter(FlexibleStringAdapter::class) @SerializedName("cover_image") val coverImage: String = "",
    @JsonAdapter(FlexibleStringAdapter::class) @SerializedName("card_style") val cardStyle: String = "",
    @SerializedName("detail_modules") val detailModules: List<ActiveDetailModule> = emptyList()
)

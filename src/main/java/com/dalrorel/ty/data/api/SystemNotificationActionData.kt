package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * 系统通知结构化动作。
 *
 * 数值型 ID 通过 FlexibleLongAdapter 解析。
 */
data class SystemNotificationActionData(
    @SerializedName("kind") val kind: String? = null,
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("campaign_id") val campaignId: Long? = null,
    @SerializedName("scene_key") val sceneKey: String? = null,
    @SerializedName("card_style") val cardStyle: String? = null,
    @SerializedName("cover_image") val coverImage: String? = null,
    @SerializedName("open_mode") val openMode: String? = null,
    @SerializedName("target_type") val targetType: String? = null,
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("target_id") val targetId: Long? = null,
    @SerializedName("order_id") val orderId: String? = null,
    @SerializedName("gokey") val groupBuyOrderKey: String? = null,
    @SerializedName("refund_id") val refundId: String? = null,
    @SerializedName("order_status") val orderStatus: String? = null,
    /** 售后状态。 */
    @SerializedName("refund_status") val refundStatus: String? = null,
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("activity_id") val activityId: Long? = null,
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("active_id") val activeId: Long? = null,
    @JsonAdapter(FlexibleLongAdapter::class)
    @SerializedName("join_id") val joinId: Long? = null,
    @SerializedName("target_title") val targetTitle: String? = null,
    @SerializedName("target_subtitle") val targetSubtitle: String? = null,
    @SerializedName("target_image") val targetImage: String? = null,
)

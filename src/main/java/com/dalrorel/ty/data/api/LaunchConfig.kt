package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * 启动画面配置（公开生效配置与管理端列表项）；字段与 AdminLaunchConfigRequest 同名
 */
data class LaunchConfig(
    @SerializedName("id") @JsonAdapter(FlexibleIntAdapter::class) val id: Int? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("cover_url") val coverUrl: String? = null,
    @SerializedName("priority") @JsonAdapter(FlexibleIntAdapter::class) val priority: Int? = null,
    @SerializedName("enabled") @JsonAdapter(FlexibleIntAdapter::class) val enabled: Int? = null,
    @SerializedName("is_ad") @JsonAdapter(FlexibleIntAdapter::class) val isAd: Int? = null,
    @SerializedName("skip_seconds") @JsonAdapter(FlexibleIntAdapter::class) val skipSeconds: Int? = null,
    @SerializedName("auto_enter_seconds") @JsonAdapter(FlexibleIntAdapter::class) val autoEnterSeconds: Int? = null,
    @SerializedName("action_type") val actionType: String? = null,
    @SerializedName("action_value") val actionValue: String? = null,
    @SerializedName("is_fixed") @JsonAdapter(FlexibleIntAdapter::class) val isFixed: Int? = null,
    @SerializedName("start_time") @JsonAdapter(FlexibleIntAdapter::class) val startTime: Int? = null,
    @SerializedName("end_time") @JsonAdapter(FlexibleIntAdapter::class) val endTime: Int? = null
)

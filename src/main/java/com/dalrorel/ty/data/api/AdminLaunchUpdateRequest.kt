package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * AdminLaunchConfigRequest plus the id of the config to update.
 */
data class AdminLaunchUpdateRequest(
    @SerializedName("id") val id: Int,
    @SerializedName("type") val type: String,
    @SerializedName("media_url") val mediaUrl: String,
    @SerializedName("cover_url") val coverUrl: String? = null,
    @SerializedName("priority") val priority: Int,
    @SerializedName("enabled") val enabled: Int,
    @SerializedName("is_ad") val isAd: Int,
    @SerializedName("skip_seconds") val skipSeconds: Int,
    @SerializedName("auto_enter_seconds") val autoEnterSeconds: Int,
    @SerializedName("action_type") val actionType: String,
    @SerializedName("action_value") val actionValue: String? = null,
    @SerializedName("is_fixed") val isFixed: Int,
    @SerializedName("start_time") val startTime: Int? = null,
    @SerializedName("end_time") val endTime: Int? = null
)

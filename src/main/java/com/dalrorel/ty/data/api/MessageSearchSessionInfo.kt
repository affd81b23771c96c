package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/** 会话信息 */
data class MessageSearchSessionInfo(
    @SerializedName("session_id") @JsonAdapter(FlexibleLongAdapter::class) val sessionId: Long = 0,
    @SerializedName("session_type") val sessionType: String = "",
    @SerializedName("session_name") val sessionName: String = "",
    @SerializedName("session_avatar") val sessionAvatar: String? = null,
    @SerializedName("team_id") @JsonAdapter(FlexibleLongAdapter::class) val teamId: Long = 0
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/** 系统通知未读数 */
data class SystemNotificationUnreadCountResponse(
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("count") val count: Int = 0
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 待处理数量响应 */
data class PendingCountResponse(
    @SerializedName("count")
    val count: Int = 0
)

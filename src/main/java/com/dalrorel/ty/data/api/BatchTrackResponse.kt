package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 批量埋点响应 */
data class BatchTrackResponse(
    @SerializedName("success_count")
    val successCount: Int? = null,

    @SerializedName("timestamp")
    val timestamp: Long? = null
)

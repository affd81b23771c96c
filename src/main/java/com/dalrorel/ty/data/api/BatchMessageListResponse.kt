package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

// === 群发历史相关数据模型 ===

// 群发任务响应
data class BatchMessageListResponse(
    @SerializedName("list")
    val list: List<BatchMessageTask> = emptyList(),

    @SerializedName("total")
    val total: Int = 0
)

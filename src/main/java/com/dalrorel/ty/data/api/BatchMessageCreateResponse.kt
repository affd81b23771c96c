package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

// 批量消息响应（Gson 序列化，需 @SerializedName）
data class BatchMessageCreateResponse(
    @SerializedName("task_id")
    val taskId: Int = 0
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * 任务记录列表响应
 */
data class TaskRecordsResponse(
    @SerializedName("records")
    val records: List<TaskCompleteRecord>,
    
    @SerializedName("total")
    @JsonAdapter(FlexibleIntAdapter::class)
    val total: Int? = null
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/** 任务完成记录 */
data class TaskCompleteRecord(
    @SerializedName("reward_amount")
    @JsonAdapter(FlexibleIntAdapter::class)
    val rewardAmount: Int? = null
)

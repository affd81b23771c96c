package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/**
 * 任务信息，灵活兼容字段类型
 */
data class TaskInfo(
    @SerializedName("id")
    @JsonAdapter(FlexibleIntAdapter::class)
    val id: Int? = null,
    
    @SerializedName("task_name")
    val taskName: String? = null,
    
    @SerializedName("task_desc")
    val taskDesc: String? = null,
    
    @SerializedName("task_type")
    val taskType: String? = null,
    
    @SerializedName("button_text")
    val buttonText: String? = null,
    
    @SerializedName("reward_amount")
    @JsonAdapter(FlexibleIntAdapter::class)
    val rewardAmount: Int? = null,
    
    @SerializedName("action_type")
    val actionType: String? = null,
    
    @SerializedName("action_target")
    val actionTarget: String? = null,
    
    @SerializedName("target_id")
    @JsonAdapter(FlexibleStringAdapter::class)
    val targetId: String? = null,
    
    @SerializedName("icon")
    val icon: String? = null,
    
    @SerializedName("status")
    @JsonAdapter(FlexibleIntAdapter::class)
    val status: Int? = null,
    
    @SerializedName("sort")
    @JsonAdapter(FlexibleIntAdapter::class)
    val sort: Int? = null,
    
    @SerializedName("max_complete_times")
    @JsonAdapter(FlexibleIntAdapter::class)
    val maxCompleteTimes: Int? = null,
    
    // 当前用户已完成次数
    @SerializedName("user_completed_times")
    @JsonAdapter(FlexibleIntAdapter::class)
    val userCompletedTimes: Int? = null,
    
    // 当前用户是否可完成
    @SerializedName("can_complete")
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val canComplete: Boolean? = null
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

// ==================== 车辆工具推荐数据 ====================

/**
 * 车辆工具推荐卡片
 */
data class VehicleToolRecommendation(
    @SerializedName("id") val id: Int,
    @SerializedName("tool_type") val toolType: String,
    @SerializedName("tool_name") val toolName: String,
    @SerializedName("tool_icon") val toolIcon: String? = null,
    /** Android 专用图标 */
    @SerializedName("tool_icon_android") val toolIconAndroid: String? = null,
    @SerializedName("tool_description") val toolDescription: String? = null,
    @SerializedName("action_type") val actionType: String,
    /** 动作目标 */
    @SerializedName("action_value") val actionValue: String? = null,
    /** Android 端专用动作值 */
    @SerializedName("action_value_android") val actionValueAndroid: String? = null,
    @SerializedName("priority") @JsonAdapter(FlexibleIntAdapter::class) val priority: Int = 0,
    @SerializedName("is_enabled") @JsonAdapter(FlexibleIntAdapter::class) val isEnabled: Int = 1,
    /** 角标文字 */
    @SerializedName("badge_text") val badgeText: String? = null,
)

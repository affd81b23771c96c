/*
 * Carries one user's preference for a home module as Gson maps it from the JSON keys, with uid,
 * priority and is_visible read through the flexible adapters; moduleTypeEnum turns the raw
 * module_type string into a HomeModuleType.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * 模块偏好：按用户维度的首页模块可见性、优先级与筛选配置。
 */
data class UserModulePreference(
    @SerializedName("id") val dbId: Int? = null,
    @SerializedName("uid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val uid: Long? = null,
    @SerializedName("module_type") val moduleType: String,
    @SerializedName("priority")
    @JsonAdapter(FlexibleIntAdapter::class)
    val priority: Int = 0,
    @SerializedName("is_visible")
    @JsonAdapter(FlexibleIntAdapter::class)
    val isVisible: Int = 1,
    @SerializedName("filter_config") val filterConfig: String? = null
) {
    /**
     * Has no backing field, so it is worked out from moduleType on each read and Gson neither
     * reads nor writes it.
     */
    val moduleTypeEnum: HomeModuleType? get() = HomeModuleType.fromRaw(moduleType)
}

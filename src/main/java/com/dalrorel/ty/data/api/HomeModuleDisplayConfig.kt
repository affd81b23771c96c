package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter

/**
 * 首页各模块的展示开关（对应配置中的 `*_enabled` 字段）。
 */
data class HomeModuleDisplayConfig(
    @SerializedName("recommended_trips_enabled")
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val recommendedTripsEnabled: Boolean = true,
    @SerializedName("nearby_users_enabled")
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val nearbyUsersEnabled: Boolean = false,
    @SerializedName("group_recommend_enabled")
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val groupRecommendEnabled: Boolean = false,
    @SerializedName("vehicle_tools_enabled")
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val vehicleToolsEnabled: Boolean = false
)

package com.dalrorel.ty.data.model

import com.google.gson.annotations.SerializedName

/**
 * 地图可视范围内的车辆用户展示数据（GET /api/v1/ai/map/vehicle-user-display 的 data）
 */
data class VehicleMapUserDisplayResult(
    @SerializedName("users")
    val users: List<VehicleMapUser> = emptyList()
)

/**
 * 地图上展示的一位车主：头像标记的位置与车辆
 */
data class VehicleMapUser(
    @SerializedName("uid")
    val uid: Long,
    @SerializedName("uname")
    val uname: String = "",
    @SerializedName("avatar")
    val avatar: String = "",
    @SerializedName("latitude")
    val latitude: Double,
    @SerializedName("longitude")
    val longitude: Double,
    @SerializedName("vehicle_id")
    val vehicleId: Long? = null,
    @SerializedName("model")
    val model: String? = null
)

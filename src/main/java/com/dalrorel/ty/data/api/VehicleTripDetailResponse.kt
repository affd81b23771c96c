package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 单次行程详情：行程与轨迹点 */
data class VehicleTripDetailResponse(
    @SerializedName("session") val session: VehicleTripSession = VehicleTripSession(),
    @SerializedName("points") val points: List<VehicleTripPoint> = emptyList(),
    @SerializedName("record_count") val recordCount: Int = 0,
    @SerializedName("success") val success: Boolean = false
)

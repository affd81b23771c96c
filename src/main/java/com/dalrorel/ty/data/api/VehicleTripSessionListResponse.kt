package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 行程记录列表响应
 */
data class VehicleTripSessionListResponse(
    @SerializedName("list") val list: List<VehicleTripSession> = emptyList(),
    @SerializedName("total") val total: Int = 0,
    @SerializedName("limit") val limit: Int = 0,
    @SerializedName("offset") val offset: Int = 0
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 充电记录列表响应
 */
data class VehicleChargeSessionListResponse(
    @SerializedName("list") val list: List<VehicleChargeSession> = emptyList(),
    @SerializedName("total") val total: Int = 0,
    @SerializedName("limit") val limit: Int = 0,
    @SerializedName("offset") val offset: Int = 0
)

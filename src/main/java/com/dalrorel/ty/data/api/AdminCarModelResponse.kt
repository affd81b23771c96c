package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 管理员API响应数据类
 */
data class AdminCarModelResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: List<GroupBuyCarModel>? = null
)

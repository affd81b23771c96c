package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 订单详情响应包装
 */
data class MerchantOrderDetailResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: MerchantOrderDetail? = null
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 商户订单分页列表 */
data class MerchantOrdersResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("orders") val orders: List<MerchantOrder>? = null,
    @SerializedName("total") val total: Int? = null,
    @SerializedName("total_pages") val totalPages: Int? = null
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 商户账单汇总列表 */
data class MerchantBillListResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("bills") val bills: List<MerchantBill>? = null
)

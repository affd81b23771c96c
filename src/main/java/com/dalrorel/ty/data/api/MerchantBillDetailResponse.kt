package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 商户月度账单详情：汇总与流水 */
data class MerchantBillDetailResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("summary") val summary: BillSummary? = null,
    @SerializedName("details") val details: List<BillTransactionDetail>? = null
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter

/** 商户账单汇总列表项：一天或一个月的货款（年月用来打开该月的账单明细） */
data class MerchantBill(
    @SerializedName("date") val date: String = "",
    @SerializedName("year") val year: Int = 0,
    @SerializedName("month") val month: Int = 0,
    @SerializedName("total_amount") @JsonAdapter(FlexibleDoubleAdapter::class) val totalAmount: Double = 0.0,
    @SerializedName("total_count") val totalCount: Int = 0
)

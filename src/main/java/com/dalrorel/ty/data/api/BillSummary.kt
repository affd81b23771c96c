package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter

/**
 * 账单汇总
 */
data class BillSummary(
    @SerializedName("total_amount")
    @JsonAdapter(FlexibleDoubleAdapter::class)
    val totalAmount: Double = 0.0,
    @SerializedName("total_count")
    val totalCount: Int = 0,
    @SerializedName("income_amount")
    @JsonAdapter(FlexibleDoubleAdapter::class)
    val incomeAmount: Double = 0.0,
    @SerializedName("expenditure_amount")
    @JsonAdapter(FlexibleDoubleAdapter::class)
    val expenditureAmount: Double = 0.0
)

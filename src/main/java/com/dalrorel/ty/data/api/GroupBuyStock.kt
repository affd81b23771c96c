/*
 * Maps one stock entry from JSON through Gson, holding gsids as a single string plus two prices.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter

/**
 * Both prices are read through FlexibleDoubleAdapter rather than Gson's default double handling.
 */
data class GroupBuyStock(
    @SerializedName("gstid") val gstid: Int,
    @SerializedName("gpid") val gpid: Int,
    @SerializedName("gsids") val gsids: String,
    @SerializedName("number") val number: Int,
    @SerializedName("group_price") @JsonAdapter(FlexibleDoubleAdapter::class) val groupPrice: Double = 0.0,
    @SerializedName("original_price") @JsonAdapter(FlexibleDoubleAdapter::class) val originalPrice: Double = 0.0
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * 提取积分响应
 */
data class IntegralDrawResponse(
    @SerializedName("success")
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val success: Boolean? = null,

    @SerializedName("message")
    val message: String? = null,

    @SerializedName("amount")
    @JsonAdapter(FlexibleIntAdapter::class)
    val amount: Int? = null,

    @SerializedName("randomAmount")
    @JsonAdapter(FlexibleIntAdapter::class)
    val randomAmount: Int? = null,
)

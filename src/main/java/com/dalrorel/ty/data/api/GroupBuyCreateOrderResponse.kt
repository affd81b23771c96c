package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 拼车订单响应
 */
data class GroupBuyCreateOrderResponse(
    @SerializedName("gokey") val gokey: String,
    @SerializedName("success") val success: Boolean
)

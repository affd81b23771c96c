package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 拼车订单请求
 */
data class GroupBuyCreateOrderRequest(
    @SerializedName("gpid") val gpid: Int,
    @SerializedName("gsids") val gsids: String,
    @SerializedName("coupon_id") val couponId: Int? = null,
    @SerializedName("otype") val otype: Int = 2,
    @SerializedName("integral") val integral: Int = 0
)

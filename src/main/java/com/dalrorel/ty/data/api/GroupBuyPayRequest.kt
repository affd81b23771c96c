package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 拼团订单支付请求 */
data class GroupBuyPayRequest(
    @SerializedName("gokey") val gokey: String
)

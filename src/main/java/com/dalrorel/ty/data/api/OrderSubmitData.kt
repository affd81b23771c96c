package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 订单提交响应数据
 */
data class OrderSubmitData(
    @SerializedName("okey")
    val okey: String,              // 订单号
    
    @SerializedName("needPay")
    val needPay: Int               // 是否需要支付
)

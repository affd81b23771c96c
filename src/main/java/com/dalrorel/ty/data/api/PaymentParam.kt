package com.dalrorel.ty.data.api

/** 支付参数 */
data class PaymentParam(
    val appid: String? = null,
    val partnerid: String? = null,
    val prepayid: String? = null,
    val packageValue: String? = null,
    val noncestr: String? = null,
    val timestamp: String? = null,
    val sign: String? = null,
    val orderInfo: String? = null
)

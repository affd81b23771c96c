package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * 支付数据 (对应 API 返回的 data 字段)
 */
data class PaymentData(
    @SerializedName("okey")
    val okey: String,
    /** 支付参数 - 可能是对象、字符串或 null；用 @JsonAdapter 做兜底解析 */
    @SerializedName("param")
    @JsonAdapter(PaymentParamDeserializer::class)
    val param: PaymentParam?
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/**
 * 待处理订单奖励信息。
 *
 * 字段全可选，未返回时为 null；字段通过 FlexibleIntAdapter/FlexibleStringAdapter
 * 兼容字符串与数字两种形状。
 */
data class PendingOrderRewardResponse(
    @SerializedName("rid")
    @JsonAdapter(FlexibleStringAdapter::class)
    val rid: String? = null,
    @SerializedName("okey")
    @JsonAdapter(FlexibleStringAdapter::class)
    val okey: String? = null,
    @SerializedName("cnt")
    @JsonAdapter(FlexibleIntAdapter::class)
    val cnt: Int? = null,
    @SerializedName("maxIntegral")
    @JsonAdapter(FlexibleIntAdapter::class)
    val maxIntegral: Int? = null
)

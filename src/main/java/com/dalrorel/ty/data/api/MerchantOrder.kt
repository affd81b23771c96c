package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter

/**
 * 商家订单
 */
data class MerchantOrder(
    @SerializedName("gokey") val gokey: String,
    @SerializedName("goid") val goid: Int = 0,
    @SerializedName("uid") val uid: Long = 0,
    @SerializedName("uname") val uname: String? = null,
    @SerializedName("gpid") val gpid: Int = 0,
    @SerializedName("gname") val gname: String? = null,
    @SerializedName("imgsrc") val imgsrc: String? = null,
    // 价格相关，使用自定义适配器解析
    @SerializedName("original_price")
    @JsonAdapter(FlexibleDoubleAdapter::class)
    val originalPrice: Double = 0.0,
    @SerializedName("group_price")
    @JsonAdapter(FlexibleDoubleAdapter::class)
    val groupPrice: Double = 0.0,
    @SerializedName("pay_amount")
    @JsonAdapter(FlexibleDoubleAdapter::class)
    val payAmount: Double = 0.0,
    @SerializedName("integral")
    @JsonAdapter(FlexibleDoubleAdapter::class)
    val integral: Double = 0.0,
    @SerializedName("discount_amount")
    @JsonAdapter(FlexibleDoubleAdapter::class)
    val discountAmount: Double = 0.0,
    // 数量
    @SerializedName("quantity") val quantity: Int = 1,
    // 订单状态
    @SerializedName("order_stat") val orderStat: Int = 11,
    // 支付状态
    @SerializedName("pay_stat") val payStat: Int = 11,
    // 使用状态
    @SerializedName("use_stat") val useStat: Int = 0,
    // 退款状态
    @SerializedName("refund_stat") val refundStat: Int = 0,
    // 时间相关
    @SerializedName("order_time") val orderTime: Int = 0,
    @SerializedName("pay_time") val payTime: Int? = null,
    @SerializedName("use_time") val useTime: Int? = null,
    @SerializedName("expire_time") val expireTime: Int? = null,
    // 其他
    @SerializedName("rid") val rid: String? = null
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter

/**
 * 商户订单详情模型
 */
data class MerchantOrderDetail(
    @SerializedName("gokey") val gokey: String,
    @SerializedName("goid") val goid: Int = 0,
    @SerializedName("uid") val uid: Long = 0,
    @SerializedName("uname") val uname: String? = null,
    @SerializedName("uphone") val uphone: String? = null,
    @SerializedName("uavatar") val uavatar: String? = null,
    @SerializedName("istla") val istla: Int? = null,
    @SerializedName("isCompany") val isCompany: Int? = null,
    @SerializedName("gpid") val gpid: Int = 0,
    @SerializedName("gname") val gname: String? = null,
    @SerializedName("imgsrc") val imgsrc: String? = null,
    @SerializedName("original_price") 
    @JsonAdapter(FlexibleDoubleAdapter::class) val originalPrice: Double = 0.0,
    @SerializedName("group_price") 
    @JsonAdapter(FlexibleDoubleAdapter::class) val groupPrice: Double = 0.0,
    @SerializedName("pay_amount") 
    @JsonAdapter(FlexibleDoubleAdapter::class) val payAmount: Double = 0.0,
    @SerializedName("integral") 
    @JsonAdapter(FlexibleDoubleAdapter::class) val integral: Double = 0.0,
    @SerializedName("discount_amount") 
    @JsonAdapter(FlexibleDoubleAdapter::class) val discountAmount: Double = 0.0,
    @SerializedName("quantity") val quantity: Int = 1,
    @SerializedName("order_stat") val orderStat: Int = 11,
    @SerializedName("pay_stat") val payStat: Int = 11,
    @SerializedName("use_stat") val useStat: Int = 0,
    @SerializedName("refund_stat") val refundStat: Int = 0,
    @SerializedName("order_time") val orderTime: Int = 0,
    @SerializedName("pay_time") val payTime: Int? = null,
    @SerializedName("use_time") val useTime: Int? = null,
    @SerializedName("expire_time") val expireTime: Int? = null,
    @SerializedName("rid") val rid: String? = null,
    @SerializedName("review") val review: OrderReview? = null
)

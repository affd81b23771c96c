/*
 * Describes an order record decoded from JSON by Gson, where @SerializedName ties each property to
 * its JSON key. The five money fields are read through FlexibleDoubleAdapter instead of Gson's
 * default number handling.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor. Gson can build the
 * object through it, and keys missing from the JSON keep these defaults: zero for the numbers, an
 * empty gokey, null for the four nullable strings, 11 for orderStat and payStat, and 1 for
 * quantity.
 */
data class GroupBuyOrder(
    @SerializedName("goid") val goid: Long = 0,
    @SerializedName("gokey") val gokey: String = "",
    @SerializedName("uid") val uid: Long = 0,
    @SerializedName("mid") val mid: Int = 0,
    @SerializedName("gpid") val gpid: Int = 0,
    @SerializedName("gsids") val gsids: String? = null,
    @SerializedName("original_price") @JsonAdapter(FlexibleDoubleAdapter::class) val originalPrice: Double = 0.0,
    @SerializedName("group_price") @JsonAdapter(FlexibleDoubleAdapter::class) val groupPrice: Double = 0.0,
    @SerializedName("pay_amount") @JsonAdapter(FlexibleDoubleAdapter::class) val payAmount: Double = 0.0,
    @SerializedName("integral") @JsonAdapter(FlexibleDoubleAdapter::class) val integral: Double = 0.0,
    @SerializedName("discount_amount") @JsonAdapter(FlexibleDoubleAdapter::class) val discountAmount: Double = 0.0,
    @SerializedName("coupon_id") val couponId: Int = 0,
    @SerializedName("order_stat") val orderStat: Int = 11,
    @SerializedName("pay_stat") val payStat: Int = 11,
    @SerializedName("use_stat") val useStat: Int = 0,
    @SerializedName("refund_stat") val refundStat: Int = 0,
    @SerializedName("order_time") val orderTime: Long = 0,
    @SerializedName("pay_time") val payTime: Long = 0,
    @SerializedName("use_time") val useTime: Long = 0,
    @SerializedName("expire_time") val expireTime: Long = 0,
    @SerializedName("rmk") val remark: String? = null,
    @SerializedName("gname") val gname: String? = null,
    @SerializedName("imgsrc") val imgsrc: String? = null,
    @SerializedName("quantity") val quantity: Int = 1
)

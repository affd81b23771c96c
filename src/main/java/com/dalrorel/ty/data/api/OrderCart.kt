/*
 * Holds one order cart line as read by Gson: the JSON key cid fills gid, and IntToBooleanAdapter
 * reads is_deposit_mode into a Boolean.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class OrderCart(
    @SerializedName("cid") val gid: String,
    val pid: Int,
    val apids: String,
    val number: Int,
    val pname: String,
    val imgsrc: String?,
    val atts: String,
    val acvtype: Int,
    val stock: OrderStock?,
    val useCoupon: OrderCoupon?,
    @SerializedName("is_deposit_mode")
    @JsonAdapter(IntToBooleanAdapter::class)
    val isDepositMode: Boolean = false,
    @SerializedName("deposit_amount")
    val depositAmount: Double = 0.0
) {
    // Aliases for title, image, specs and price
    val title: String get() = pname
    val image: String get() = imgsrc ?: ""
    val specs: String get() = atts
    /**
     * Missing stock gives 0.0, which feeds balanceAmount: in deposit mode, price 100 with deposit
     * 30 gives 70, and deposit 120 clamps to 0.
     */
    val price: Double get() = stock?.price ?: 0.0
    /** 综合下单尾款（实际应付 − 已定金额，最小0） */
    val balanceAmount: Double get() = if (isDepositMode) maxOf(0.0, price - depositAmount) else 0.0
}

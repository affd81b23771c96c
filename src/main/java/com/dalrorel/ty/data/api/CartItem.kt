/*
 * Holds one cart entry as Gson reads it from JSON, each property bound to its key by
 * SerializedName, so snake_case keys such as real_price and coupon_id land in camelCase
 * properties.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * number is the only var, so an entry's quantity can be changed in place while every other field
 * stays fixed.
 */
data class CartItem(
    @SerializedName("cid") val cid: String,
    @SerializedName("pid") val pid: Int,
    @SerializedName("apids") val apids: String,
    @SerializedName("uid") val uid: Long,
    @SerializedName("number") var number: Int,
    @SerializedName("pname") val pname: String,
    @SerializedName("imgsrc") val imgsrc: String?,
    @SerializedName("atts") val atts: String,
    @SerializedName("stock") val stock: CartStockInfo?,
    @SerializedName("acvtype") val acvtype: Int?,
    @SerializedName("real_integral") val realIntegral: Double?,
    @SerializedName("real_price") val realPrice: Double?,
    @SerializedName("price") val price: Double?,
    @SerializedName("coupon_id") val couponId: String?
)

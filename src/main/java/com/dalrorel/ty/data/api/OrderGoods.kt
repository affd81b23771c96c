/*
 * Describes one line item of an order, which Gson reads from JSON using keys that match the
 * property names.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * price is kept as a string while number is an Int, and pname, imgsrc and atts may be null.
 */
data class OrderGoods(
    @SerializedName("gid") val gid: String,
    @SerializedName("pid") val pid: String,
    @SerializedName("pname") val pname: String? = null,
    @SerializedName("imgsrc") val imgsrc: String? = null,
    @SerializedName("price") val price: String,
    @SerializedName("number") val number: Int,
    @SerializedName("atts") val atts: String? = null,
)

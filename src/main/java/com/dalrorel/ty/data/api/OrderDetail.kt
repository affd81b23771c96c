/*
 * Holds one order's details as parsed by Gson. Each property is bound to the JSON key of the same
 * name, and the purchased items are kept as a list of OrderGoods.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Amounts come in mixed forms: pamt is a Double, while payamt and integral stay strings. expname,
 * expno and rid default to null when they are not given.
 */
data class OrderDetail(
    @SerializedName("okey") val okey: String,
    @SerializedName("pamt") val pamt: Double,
    @SerializedName("payamt") val payamt: String,
    @SerializedName("integral") val integral: String,
    @SerializedName("odrstat") val odrstat: Int,
    @SerializedName("odrstattext") val odrstattext: String,
    @SerializedName("otime11") val otime11: String,
    @SerializedName("otype") val otype: Int,
    @SerializedName("uid") val uid: String,
    @SerializedName("qty") val qty: Int,
    @SerializedName("recver") val recver: String,
    @SerializedName("rectel") val rectel: String,
    @SerializedName("recdtl") val recdtl: String,
    @SerializedName("goods") val goods: List<OrderGoods>,
    @SerializedName("expname") val expname: String? = null,
    @SerializedName("expno") val expno: String? = null,
    @SerializedName("rid") val rid: String? = null,
)

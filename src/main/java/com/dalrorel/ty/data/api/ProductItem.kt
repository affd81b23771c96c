/*
 * Holds one product as parsed by Gson; every field is required except subtxt, which defaults to
 * null.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class ProductItem(
    @SerializedName("pid") val pid: String,
    @SerializedName("pname") val pname: String,
    @SerializedName("imgsrc") val imgsrc: String,
    @SerializedName("price") val price: Double,
    @SerializedName("subtxt") val subtxt: String? = null
)

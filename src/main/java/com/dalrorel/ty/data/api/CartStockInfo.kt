/*
 * Carries the stock record nested under a CartItem's stock key; every field is nullable, so
 * callers must handle any key missing from the JSON.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class CartStockInfo(
    @SerializedName("sid") val sid: Int?,
    @SerializedName("pid") val pid: Int?,
    @SerializedName("apids") val apids: String?,
    @SerializedName("price") val price: Double?,
    @SerializedName("car_price") val carPrice: Double?,
    @SerializedName("number") val number: Int?,
    @SerializedName("imgsrc") val imgsrc: String?
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 拼车商品
 */
data class GroupBuyItem(
    @SerializedName("id") val id: Int,
    @SerializedName("itemName") val itemName: String,
    @SerializedName("itemType") val itemType: String,
    @SerializedName("itemContent") val itemContent: String,
    @SerializedName("itemDuration") val itemDuration: Int,
    @SerializedName("itemPrice") val itemPrice: Double,
    @SerializedName("quantity") val quantity: Int,
    @SerializedName("sort") val sort: Int
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter

/** 商户自己的拼团商品 */
data class MerchantProduct(
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("id") val id: Int = 0,
    @SerializedName("gname") val name: String? = null,
    @SerializedName("imgsrc") val image: String? = null,
    @SerializedName("group_price") @JsonAdapter(FlexibleDoubleAdapter::class) val groupPrice: Double = 0.0
)

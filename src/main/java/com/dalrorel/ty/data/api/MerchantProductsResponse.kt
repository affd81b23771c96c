package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 商户商品分页列表 */
data class MerchantProductsResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("products") val products: List<MerchantProduct>? = null,
    @SerializedName("total_pages") val totalPages: Int? = null
)

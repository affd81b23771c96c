/*
 * Gson model pairing a list of products with a total count and a flag for whether more exist.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class ProductListResponse(
    @SerializedName("items") val items: List<ProductItem>,
    @SerializedName("total") val total: Int,
    @SerializedName("hasMore") val hasMore: Boolean
)

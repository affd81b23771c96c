package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 管理端商家下拉选项 */
data class AdminMerchantOption(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("logo") val logo: String? = null,
    @SerializedName("rating") val rating: Double? = null,
    @SerializedName("address") val address: String? = null
)

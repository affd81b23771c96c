package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 商户信息响应包装 */
data class MerchantInfoResponse(
    @SerializedName("data") val data: MerchantInfo? = null
)

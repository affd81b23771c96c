package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 获取当前用户 merchantId 的接口响应，字段可能为空。
 */
data class UserMerchantIdResponse(
    @SerializedName("merchantId") val merchantId: Int? = null
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/** 当前用户的商户信息；isVerified 1 为已认证，status 1 为营业中 */
data class MerchantInfo(
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("is_verified") val isVerified: Int = 0,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("status") val status: Int? = null
)

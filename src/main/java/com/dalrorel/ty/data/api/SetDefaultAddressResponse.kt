package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleStringAdapter

/**
 * 设为默认地址响应；result 以文本 "true" 表示成功
 */
data class SetDefaultAddressResponse(
    @SerializedName("result") @JsonAdapter(FlexibleStringAdapter::class) val result: String? = null
)

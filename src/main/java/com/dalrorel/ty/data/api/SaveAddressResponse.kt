package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 保存地址响应；a missing result field reads as false.
 */
data class SaveAddressResponse(
    @SerializedName("result") val result: Boolean = false
)

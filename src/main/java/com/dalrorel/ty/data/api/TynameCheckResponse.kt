package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * tyname 校验响应
 */
data class TynameCheckResponse(
    @SerializedName("result") val result: Boolean = false
)

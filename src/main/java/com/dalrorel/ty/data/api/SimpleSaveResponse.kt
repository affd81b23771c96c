package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 简单保存结果 { "success": true, "message": "..." } */
data class SimpleSaveResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String = "",
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 前后台状态上报结果；success 缺省视为成功 */
data class AppStateReportResponse(
    @SerializedName("success") val success: Boolean? = null
)

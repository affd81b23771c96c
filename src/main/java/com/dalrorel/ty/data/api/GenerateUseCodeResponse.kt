package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 生成二维码响应数据
 */
data class GenerateUseCodeResponse(
    @SerializedName("code")
    val code: String = "",
    @SerializedName("qrcode_url")
    val qrcodeUrl: String? = null,
    @SerializedName("expire_time")
    val expireTime: Long = 0L
)

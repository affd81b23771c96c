/*
 * Holds one usage code returned by the API, mapped from snake_case JSON keys by Gson.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * All fields have defaults, so absent keys leave code empty, status -1 and both times 0.
 */
data class UseCodeInfo(
    @SerializedName("code") val code: String = "",
    @SerializedName("qrcode_url") val qrcodeUrl: String? = null,
    @SerializedName("status") val status: Int = -1,
    @SerializedName("expire_time") val expireTime: Long = 0,
    @SerializedName("use_time") val useTime: Long = 0,
    @SerializedName("order") val order: GroupBuyOrderDetail? = null
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 用户下载权限设置响应 */
data class UserDownloadSettingResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String = "",
    @SerializedName("data") val data: UserDownloadSetting? = null
)

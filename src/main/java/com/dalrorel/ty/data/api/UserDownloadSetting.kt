package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 用户下载设置数据体 */
data class UserDownloadSetting(
    @SerializedName("uid") val uid: Long = 0,
    @SerializedName("is_down") val isDown: Int = 1,
    @SerializedName("is_watermark") val isWatermark: Int = 1
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/** 车牌识别结果中绑定该车牌的用户；uid 为空表示未绑定 */
data class LicensePlateUserInfo(
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("uid") val uid: Long? = null
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 用户封禁状态响应数据
 */
data class UserBlockStatus(
    @SerializedName("isblock")
    val isblock: Int? = null
)

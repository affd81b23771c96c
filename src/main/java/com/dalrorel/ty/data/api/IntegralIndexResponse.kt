package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 积分主页响应
 */
data class IntegralIndexResponse(
    @SerializedName("user")
    val user: IntegralUserInfo,

    @SerializedName("showData")
    val showData: List<IntegralShowData>,

    @SerializedName("topics")
    val topics: List<IntegralTopic>,
)

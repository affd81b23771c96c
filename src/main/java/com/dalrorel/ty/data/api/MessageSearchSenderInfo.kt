package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/** 发送者信息 */
data class MessageSearchSenderInfo(
    @SerializedName("uid") @JsonAdapter(FlexibleLongAdapter::class) val uid: Long = 0,
    @SerializedName("uname") val uname: String = "",
    @SerializedName("avatar") val avatar: String? = null
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 分享短码返回 */
data class ShareShortWordResponse(
    @SerializedName("result") val result: String? = null,
)

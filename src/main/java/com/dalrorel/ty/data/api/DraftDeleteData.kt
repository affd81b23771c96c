package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 草稿删除接口响应。
 */
data class DraftDeleteData(
    @SerializedName("result") val result: Boolean = false
)

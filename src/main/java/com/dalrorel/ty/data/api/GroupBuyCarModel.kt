package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 拼车模式模型
 *
 * JSON 字段: id, code, name, icon
 */
data class GroupBuyCarModel(
    @SerializedName("id") val id: Int,
    @SerializedName("code") val code: String,
    @SerializedName("name") val name: String,
    @SerializedName("icon") val icon: String
)

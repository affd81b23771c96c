package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 拼车分类
 */
data class GroupBuyCategory(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("children") val children: List<GroupBuyCategory>? = null
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 配件分类
 */
data class AccessoryCategory(
    @SerializedName("cid") val cid: Int,
    @SerializedName("cname") val cname: String,
    @SerializedName("pname") val pname: String,
    @SerializedName("sort") val sort: Int,
    @SerializedName("children") val children: List<AccessorySubCategory> = emptyList()
) {
    /** 前端显示：优先用 pname，为空白时用 cname */
    val title: String get() = pname.ifBlank { cname }
}

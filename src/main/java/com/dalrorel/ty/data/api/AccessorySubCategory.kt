/*
 * Holds one child category entry, mapped from JSON fields by Gson, plus a derived display title.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 子分类（children 内层）
 */
data class AccessorySubCategory(
    @SerializedName("cid") val cid: Int,
    @SerializedName("cname") val cname: String,
    @SerializedName("pname") val pname: String,
    @SerializedName("pcid") val pcid: Int,
    @SerializedName("sort") val sort: Int
) {
    /**
     * A pname of only whitespace counts as blank, so the title falls back to cname.
     */
    val title: String get() = pname.ifBlank { cname }
}

/*
 * Describes one team as Gson decodes it from JSON, with each property bound to its wire key
 * through @SerializedName. The id, member count, atime, mtime and the is_vip, istla and is_company
 * flags are read through FlexibleIntAdapter instead of Gson's default Int handling.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * Only id, title, atime and mtime lack defaults; every other property falls back to null.
 */
data class MyTeam(
    @SerializedName("id")
    @JsonAdapter(FlexibleIntAdapter::class)
    val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String? = null,
    @SerializedName("uname") val uname: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("member_count")
    @JsonAdapter(FlexibleIntAdapter::class)
    val memberCount: Int? = null,
    @SerializedName("atime")
    @JsonAdapter(FlexibleIntAdapter::class)
    val atime: Int,
    @SerializedName("mtime")
    @JsonAdapter(FlexibleIntAdapter::class)
    val mtime: Int,
    @SerializedName("status") val status: String? = null,
    @SerializedName("is_vip")
    @JsonAdapter(FlexibleIntAdapter::class)
    val isVip: Int? = null,
    @SerializedName("istla")
    @JsonAdapter(FlexibleIntAdapter::class)
    val istla: Int? = null,
    @SerializedName("is_company")
    @JsonAdapter(FlexibleIntAdapter::class)
    val isCompany: Int? = null,
)

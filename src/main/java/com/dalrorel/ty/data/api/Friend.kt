package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * 好友模型
 */
data class Friend(
    @JsonAdapter(FlexibleLongAdapter::class) @SerializedName("uid") val id: Long,
    @SerializedName("uname") val uname: String,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("tyid") val tyid: String? = null,
    @SerializedName("intro") val intro: String? = null,
    @JsonAdapter(FlexibleIntAdapter::class) @SerializedName("sex") val sex: Int? = null,
    @SerializedName("isfollow") val isfollow: Int = 0,
    @SerializedName("istfollow") val istfollow: Int = 0,
    @SerializedName("istla") val istla: Int = 0,
    @SerializedName("is_company") val isCompany: Int = 0
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 双向关注状态 */
data class MutualFollowStatus(
    @SerializedName("isfollow") val isfollow: Int? = 0,
    @SerializedName("istfollow") val istfollow: Int? = 0
)

package com.dalrorel.ty.data.model

import com.google.gson.annotations.SerializedName

/**
 * 单条动态详情（api/v1/cms/post/detail 的 data）
 */
data class PostDetailResponse(
    @SerializedName("data")
    val data: Post? = null
)

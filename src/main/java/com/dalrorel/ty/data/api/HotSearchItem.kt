package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 热搜词条：搜索词及其热度
 */
data class HotSearchItem(
    @SerializedName("word") val word: String,
    @SerializedName("num") val num: Int = 0
)

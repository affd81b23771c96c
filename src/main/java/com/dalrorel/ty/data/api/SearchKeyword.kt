package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/** 搜索关键词及搜索次数 */
data class SearchKeyword(
    @SerializedName("keyword") val keyword: String,
    @SerializedName("search_count") val searchCount: Int,
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 提醒事项子项
 */
data class GroupBuyNoticeItem(
    @SerializedName("id")
    val id: Int,
    @SerializedName("text")
    val text: String,
    @SerializedName("sort")
    val sort: Int // 排序
)

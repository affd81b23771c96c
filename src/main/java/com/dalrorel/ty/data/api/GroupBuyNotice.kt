package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 提醒事项
 */
data class GroupBuyNotice(
    @SerializedName("id")
    val id: Int,
    @SerializedName("type")
    val type: String,
    @SerializedName("key")
    val key: String,
    @SerializedName("value")
    val value: String, // 事项内容
    @SerializedName("sort")
    val sort: Int, // 排序
    @SerializedName("items")
    val items: List<GroupBuyNoticeItem>? = null // 事项列表
)

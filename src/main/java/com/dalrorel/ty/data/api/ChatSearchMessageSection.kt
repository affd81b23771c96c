/*
 * Holds one page of message hits with its paging counters. A missing key yields an empty list,
 * page 1, size 20 and hasMore false.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class ChatSearchMessageSection(
    @SerializedName("items")
    val items: List<ChatSearchMessageHit> = emptyList(),
    @SerializedName("total")
    val total: Int = 0,
    @SerializedName("page")
    val page: Int = 1,
    @SerializedName("size")
    val size: Int = 20,
    @SerializedName("has_more")
    val hasMore: Boolean = false
)

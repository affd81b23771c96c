/*
 * Wraps a paged admin list of components: a success flag, an optional message, one page of
 * components, and the paging values total, page, size and hasMore, with total, page and size read
 * through the flexible Int adapter.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

data class CustomContentComponentAdminListResponse(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: List<CustomContentComponent> = emptyList(),
    @SerializedName("total")
    @JsonAdapter(FlexibleIntAdapter::class)
    val total: Int = 0,
    @SerializedName("page")
    @JsonAdapter(FlexibleIntAdapter::class)
    val page: Int = 1,
    @SerializedName("size")
    @JsonAdapter(FlexibleIntAdapter::class)
    val size: Int = 100,
    @SerializedName("has_more")
    val hasMore: Boolean = false,
)

/*
 * Parsed page of LaunchConfig entries with its paging counts, where every field has a default, so
 * missing keys leave success false and the rest null.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class AdminLaunchListResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("data") val data: List<LaunchConfig>? = null,
    @SerializedName("total") val total: Int? = null,
    @SerializedName("current_page") val currentPage: Int? = null,
    @SerializedName("page_size") val pageSize: Int? = null,
    @SerializedName("total_pages") val totalPages: Int? = null
)

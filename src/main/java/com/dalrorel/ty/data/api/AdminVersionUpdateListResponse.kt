package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 管理员版本更新列表响应：data 为数组，并带分页信息。
 */
data class AdminVersionUpdateListResponse(
    @SerializedName("success")
    val success: Boolean = false,

    @SerializedName("data")
    val data: List<AdminVersionUpdate>? = null,

    @SerializedName("total")
    val total: Int? = null,

    @SerializedName("currentPage")
    val currentPage: Int? = null,

    @SerializedName("pageSize")
    val pageSize: Int? = null,

    @SerializedName("totalPages")
    val totalPages: Int? = null
)

package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 抖音跳转链接结果
 */
data class DouyinJumpSchemaResponse(
    @SerializedName("schema")
    val schema: String? = null,
    @SerializedName("web_url")
    val webUrl: String? = null,
    @SerializedName("id_type")
    val idType: String? = null,
    @SerializedName("error")
    val error: String? = null
)

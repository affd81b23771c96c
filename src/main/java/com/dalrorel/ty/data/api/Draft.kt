package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * 草稿数据模型
 */
data class Draft(
    @SerializedName("did")
    val id: Long,  // 草稿ID

    @JsonAdapter(DraftContentDeserializer::class)
    @SerializedName("content")
    val content: String = "草稿内容",

    @SerializedName("atime")
    val atime: String? = null,

    @SerializedName("imgsrc")
    val imgsrc: String? = null,

    @SerializedName("isvio")
    val isVideo: Int = 0,

    @SerializedName("width")
    val width: String? = null,

    @SerializedName("height")
    val height: String? = null,

    @SerializedName("ptype")
    val ptype: Int? = null
)

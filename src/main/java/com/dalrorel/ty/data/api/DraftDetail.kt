/*
 * Gson model for one draft's detail; content and vioinfo stay raw JsonElement so callers decide
 * how to read them, while imgpack goes through ImageItemListAdapter.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.model.ImageInfo

/**
 * The isvio key is exposed as isVideo and kept as a nullable Int, not a Boolean.
 */
data class DraftDetail(
    @SerializedName("did") val did: Long,
    // content 可能为字符串或 JSON 对象，保留原始 JsonElement。
    @SerializedName("content") val content: JsonElement? = null,
    @SerializedName("imgsrc") val imgsrc: String? = null,
    @SerializedName("imgpack") @JsonAdapter(ImageItemListAdapter::class) val imgpack: List<ImageInfo>? = null,
    @SerializedName("vioinfo") val vioinfo: JsonElement? = null,
    @SerializedName("ptype") val ptype: Int? = null,
    @SerializedName("isvio") val isVideo: Int? = null
)

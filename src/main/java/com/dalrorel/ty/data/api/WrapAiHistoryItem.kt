package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/** AI 生成历史列表项 */
data class WrapAiHistoryItem(
    @SerializedName("image_url")
    val imageUrl: String? = null,
    @SerializedName("prompt")
    val prompt: String? = null,
    @SerializedName("model")
    val model: String? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName("created_at")
    val createdAt: Int? = null,
)
